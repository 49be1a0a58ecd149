/*
 * Stand-in for the SMS gateway web-service client, whose gateway can't be had here. It posts each
 * send to the url as a form (bytes as hex) with user and password, and returns the integer the
 * gateway answers; -1 when the gateway can't be reached or answers anything else.
 */
package sendmt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MtStub {

    private static final int TIMEOUT = 3000; // unit: ms
    private final String url;
    private final String user;
    private final String pass;

    /** xmlns is the web service's namespace, which a form post has no use for. */
    public MtStub(String url, String xmlns, String user, String pass) {
        this.url = url;
        this.user = user;
        this.pass = pass;
    }

    public int send(String sessionId, String serviceId, String sender, String receiver, String contentType,
            String content, String status) {
        return post(sessionId, serviceId, sender, receiver, contentType, "content", content, status);
    }

    public int send(String sessionId, String serviceId, String sender, String receiver, String contentType,
            byte[] content, String status) {
        StringBuilder hex = new StringBuilder();
        for (byte b : content) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return post(sessionId, serviceId, sender, receiver, contentType, "contentHex", hex.toString(), status);
    }

    private int post(String sessionId, String serviceId, String sender, String receiver, String contentType,
            String contentField, String content, String status) {
        try {
            String[] fields = {"user", user, "pass", pass, "sessionId", sessionId, "serviceId", serviceId,
                "sender", sender, "receiver", receiver, "contentType", contentType, contentField, content,
                "status", status};
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[256];
                for (int n; (n = in.read(buf)) > 0;) {
                    answer.write(buf, 0, n);
                }
            }
            return Integer.parseInt(new String(answer.toByteArray(), StandardCharsets.UTF_8).trim());
        } catch (Exception ex) {
            return -1;
        }
    }
}
