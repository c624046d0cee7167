/*
 * Parses the reader's frames. getGuid hex-dumps eight bytes from the first frame. getPersonInfo
 * takes the success frame's data area through IDCardCommProtocol, reads two or three big-endian
 * lengths after the status bytes, then slices the fixed-width UTF-16LE text fields, the photo and
 * the optional fingerprint in that order. Sex and nation codes become names, and the photo is
 * decoded to a bitmap and re-encoded as JPEG.
 */
package com.mellemex.cloud.common.util;

import android.graphics.Bitmap;

import com.mellemex.cloud.IDCReaderWrapper.IDCReaderSDKWrapper;
import com.mellemex.cloud.common.entity.PersonInfo;
import com.mellemex.cloud.protocol.IDCardCommProtocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Reads the card's GUID from its first frame and the person's data from the success frame.
 */
public class IDCardUtil {

    /** 起始包中GUID的位置: after the 6-byte header and the 4 key bytes */
    private static final int GUID_OFFSET = 10;
    private static final int GUID_LENGTH = 8;

    /** 成功包数据区: 3 status bytes, then the 2-byte lengths of the text, photo (and fingerprint) */
    private static final int STATUS_LENGTH = 3;

    /** 文字信息中各项的长度 (UTF-16LE bytes), in the order they follow each other */
    private static final int[] TEXT_FIELD_LENGTHS = {30, 2, 4, 16, 70, 36, 30, 16, 16};

    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * The GUID is the 8 bytes at offset 10, dumped as hex with an empty separator.
     */
    public static String getGuid(byte[] firstFrame) {
        byte[] guid = new byte[GUID_LENGTH];
        System.arraycopy(firstFrame, GUID_OFFSET, guid, 0, GUID_LENGTH);
        return BufferUtil.dump(guid, "");
    }

    /**
     * @return the person, or null when the frame is too short for the lengths it declares
     */
    public static PersonInfo getPersonInfo(byte[] successFrame) {
        byte[] data;
        try {
            data = IDCardCommProtocol.getDataArea(successFrame);
        } catch (Exception e) {
            return null;
        }
        boolean withFingerPrint = IDCardCommProtocol.withFingerPrint(successFrame);
        // Data starts after the 3 status bytes and the length words: 4 bytes for the text and
        // photo lengths, or 6 when a fingerprint length follows, so a shorter area can't be
        // parsed.
        int pos = STATUS_LENGTH + (withFingerPrint ? 6 : 4);
        if (data.length < pos) {
            return null;
        }
        int textLength = readLength(data, STATUS_LENGTH);
        int photoLength = readLength(data, STATUS_LENGTH + 2);
        int fingerPrintLength = withFingerPrint ? readLength(data, STATUS_LENGTH + 4) : 0;
        // All parts must fit, or the copies below would run past the array; for example, lengths
        // 256 and 1024 without a fingerprint need at least 7 + 1280 = 1287 bytes.
        if (data.length < pos + textLength + photoLength + fingerPrintLength) {
            return null;
        }

        String[] fields = new String[TEXT_FIELD_LENGTHS.length];
        int fieldPos = pos;
        for (int i = 0; i < fields.length; i++) {
            // A field is cut short when textLength runs out before it ends: with textLength 40 the
            // first three fields take 30, 2 and 4 bytes, birthday gets only the remaining 4, and
            // every later field is empty.
            int length = Math.min(TEXT_FIELD_LENGTHS[i], Math.max(0, pos + textLength - fieldPos));
            fields[i] = new String(data, fieldPos, length, Charset.forName("UTF-16LE")).trim();
            fieldPos += TEXT_FIELD_LENGTHS[i];
        }
        PersonInfo personInfo = new PersonInfo();
        personInfo.setName(fields[0]);
        personInfo.setSex(sexName(fields[1]));
        personInfo.setNation(nationName(fields[2]));
        personInfo.setBirthday(fields[3]);
        personInfo.setAddress(fields[4]);
        personInfo.setIdNumber(fields[5]);
        personInfo.setIssueAuthority(fields[6]);
        personInfo.setTermBegin(fields[7]);
        personInfo.setTermEnd(fields[8]);

        pos += textLength;
        byte[] photoSrc = new byte[photoLength];
        System.arraycopy(data, pos, photoSrc, 0, photoLength);
        personInfo.setPhoto(decodePhoto(photoSrc));
        pos += photoLength;
        if (withFingerPrint) {
            byte[] fingerPrint = new byte[fingerPrintLength];
            System.arraycopy(data, pos, fingerPrint, 0, fingerPrintLength);
            personInfo.setFingerPrint(fingerPrint);
        }
        return personInfo;
    }

    private static int readLength(byte[] data, int offset) {
        // Big-endian unsigned: the bytes 0x01 0x00 give 256.
        return (data[offset] & 0xFF) * 256 + (data[offset + 1] & 0xFF);
    }

    private static String sexName(String code) {
        if ("1".equals(code)) {
            return "男";
        } else if ("2".equals(code)) {
            return "女";
        }
        return "未知";
    }

    private static String nationName(String code) {
        try {
            // Nation codes count from 1, so "01" maps to the first name; a code that isn't a
            // number, is 0 or lies past the table falls into the catch and is kept as given.
            return NATIONS[Integer.parseInt(code) - 1];
        } catch (Exception e) {
            return code;
        }
    }

    /** 照片经解码库转为位图, kept as JPEG bytes; null when it can't be decoded */
    private static byte[] decodePhoto(byte[] photoSrc) {
        Bitmap bitmap = IDCReaderSDKWrapper.getBitmap(photoSrc);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
