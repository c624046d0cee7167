package standin;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the card reader maker's licence servers, which can't be had: the front server
 * (device authorisation, auth.reader.example) and the NFC activation server
 * (activate.reader.example), plain HTTP on 127.0.0.1:80 through the hosts file stubs/hosts. Both
 * always refuse: no device is authorised and no code activates.
 */
public class LicenceServers {

    public static final int PORT = 80;

    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;     // already serving, from another class loader of this JVM
        }
        http.createContext("/clearance", exchange -> refuse(exchange, "{\"status\":1,\"servers\":[]}"));
        http.createContext("/nfc/search", exchange -> refuse(exchange, "{\"status\":1,\"message\":\"该设备未激活NFC读卡授权\"}"));
        http.createContext("/nfc/register", exchange -> refuse(exchange, "{\"status\":1,\"message\":\"激活码无效\"}"));
        http.start();
        server = http;
    }

    private static void refuse(com.sun.net.httpserver.HttpExchange exchange, String answer) {
        try {
            Backend.readAll(exchange.getRequestBody());
            Backend.send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            exchange.close();
        }
    }
}
