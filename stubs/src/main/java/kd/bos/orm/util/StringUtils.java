// Stand-in of the platform's string helpers, not the platform.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
