// Stand-in of the platform's transport encoding, not the platform: the client sends rich text URL-encoded (UTF-8).
package kd.bos.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class KDEncodeUtil {

    public static String kdDecoding(String text) {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    public static String kdEncoding(String text) {
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
