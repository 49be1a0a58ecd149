/*
 * Stand-in for the SMS gateway, which can't be had here: takes the form posts of MtStub on the
 * loopback address, checks user and password, prints one line per accepted message and answers 0
 * (1 for a wrong user or password).
 * Usage: java -cp target/classes sendmt.SmsGatewayServer PORT USER PASSWORD
 */
package sendmt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGatewayServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], System.out);
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, final String user, final String pass, final PrintStream out)
            throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buf = new byte[1024];
                    for (int n; (n = in.read(buf)) > 0;) {
                        body.write(buf, 0, n);
                    }
                }
                Map<String, String> form = new HashMap<String, String>();
                for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                String answer = "1";
                if (user.equals(form.get("user")) && pass.equals(form.get("pass"))) {
                    String text = form.get("content");
                    String hex = form.get("contentHex");
                    if (hex != null) {
                        byte[] bytes = new byte[hex.length() / 2];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                        }
                        text = new String(bytes, "1".equals(form.get("contentType"))
                                ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_8);
                    }
                    out.println("SMS to=" + form.get("receiver") + " from=" + form.get("sender") + " service="
                            + form.get("serviceId") + " type=" + form.get("contentType") + " text=" + text);
                    answer = "0";
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        });
        server.start();
        return server;
    }
}
