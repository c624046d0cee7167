/*
 * Runs plain JUnit tests, with no Android runner, over static helpers whose only state is
 * DataCardUtil's command cursor and, in the last test, the JDK proxy properties. Each byte
 * expectation is worked out by hand from the inputs, so a change to ExNFCUtil's framing or
 * BufferUtil's hex form shows up as a changed literal. The last test starts a local HTTP server,
 * points http.proxyHost and http.proxyPort at it, and clears both again in finally.
 */
package com.mellemex.cloud.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * DataCardUtil's command order, ExNFCUtil's framing and helpers, BufferUtil's dumps, the front
 * server's answers.
 */
public class UtilRulesTest {

    @Test
    public void theCardCommandsComeInOrderUntilReset() {
        // Reset first, since the cursor is static and another test may have left it part way
        // through the list.
        DataCardUtil.reset();
        byte[] first = DataCardUtil.next();
        assertArrayEquals(new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x11}, first);
        int count = 1;
        byte[] last = first;
        while (DataCardUtil.isNext()) {
            last = DataCardUtil.next();
            count++;
        }
        // 24 commands in all, counting the first one, which was read before the loop.
        assertEquals(24, count);
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xB0, 0x03, (byte) 0x80, (byte) 0x80}, last);
        assertArrayEquals(DataCardUtil.selectFile33Frame, DataCardUtil.getList().get(15));
        // Past the end, next returns null instead of wrapping round; only reset starts again, and
        // it hands back the very same array instances as before.
        assertNull(DataCardUtil.next());
        DataCardUtil.reset();
        assertTrue(DataCardUtil.isNext());
        assertSame(first, DataCardUtil.next());
    }

    @Test
    public void nfcFramesAreHeadedSummedEncryptedAndTailed() {
        byte[] key = {0x11, 0x22, 0x33, 0x44};
        byte[] data = {1, 2, 3};
        byte[] result = new byte[16];
        assertEquals(11, ExNFCUtil.wrapperData(result, data, 5, 6, key));
        assertArrayEquals(new byte[]{(byte) 0xFF, 6, 8, 5, 0, 3}, Arrays.copyOf(result, 6));
        // This sum is 14: it starts at byte 3 (the 5 passed in), takes the two length bytes 0 and
        // 3, and then the data 1, 2, 3.
        byte crc = (byte) (5 + 0 + 3 + 1 + 2 + 3);                    // bytes 3 to the end of the data
        byte[] decoded = new byte[4];
        // Bytes 6 to 9 are the data and its check byte encoded with the key; decoding them with
        // the same key gives both back, and the 0xAA tail at byte 10 makes 11 of the 16 bytes
        // used.
        ExNFCUtil.frameDecode(Arrays.copyOfRange(result, 6, 10), decoded, key);
        assertArrayEquals(new byte[]{1, 2, 3, crc}, decoded);
        assertEquals((byte) 0xAA, result[10]);
        assertEquals(0, result[11]);
    }

    @Test
    public void nfcHexHelpersPutTheLowByteFirst() {
        // 300 is 0x012C, printed low byte first and in lower case; zero gives an empty string, not
        // "00".
        assertEquals("2c01", ExNFCUtil.decToHex(300));
        assertEquals("1a", ExNFCUtil.decToHex(26));
        assertEquals("", ExNFCUtil.decToHex(0));
        // The odd last digit is dropped, so five hex digits give two bytes.
        assertArrayEquals(new byte[]{0x2C, 0x01}, ExNFCUtil.hexStringToBytes("2c01f"));
        // Only 1 + 2 + 3 count: the first three bytes and the last two are left out of the sum.
        assertEquals((byte) 6, ExNFCUtil.getCRC(new byte[]{9, 9, 9, 1, 2, 3, 9, 9}));
    }

    @Test
    public void buffersDumpAsUpperCaseHex() {
        assertEquals("0A:FF", BufferUtil.dump(new byte[]{0x0A, (byte) 0xFF}, ":"));
        assertEquals("0AFF", BufferUtil.dump(new ArrayList<>(Arrays.asList(0x0A, 0xFF)), ""));
        // Offset 1 with length 5 on three bytes stops at the end of the array rather than failing,
        // and a null buffer dumps as the word null.
        assertEquals("02 03", BufferUtil.dump(new byte[]{1, 2, 3}, 1, 5, " "));
        assertEquals("null", BufferUtil.dump(null, 0, 1, " "));
        // reverseByteDump swaps the two hex digits of each byte, so AB becomes BA and 01 becomes
        // 10.
        assertEquals("BA-10", BufferUtil.reverseByteDump(new byte[]{(byte) 0xAB, 0x01}, "-"));
        assertEquals("10", BufferUtil.reverseByteDump(new byte[]{(byte) 0xAB, 0x01}, 1, 1, ""));
    }

    @Test
    public void aFrontServerAnswerWithoutAStatusIsARefusal() throws Exception {
        // a proxy on the way answers every request with its own page, {}
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] page = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            // The answer {} has no status field, so authenticate must refuse it with error code -1
            // and leave no allocated server behind.
            AuthenticaitonUtil.authenticate("1", "MX2019A0001");
            fail("an answer without a status was taken as allowed");
        } catch (Exception refused) {
            assertEquals("前置服务器未知错误\n错误代码:-1", refused.getMessage());
            assertTrue(AuthenticaitonUtil.getAllocatedServer().isEmpty());
        } finally {
            // Cleared in finally so that requests in later tests do not go through the stopped
            // server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }
}
