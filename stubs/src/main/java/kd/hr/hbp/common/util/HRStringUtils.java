// Stand-in of the HR base layer's string helpers, not the HR base layer.
package kd.hr.hbp.common.util;

public class HRStringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(Object a, Object b) {
        return equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
