// Stand-in of the platform, not the platform: array checks.
package kd.bos.dataentity.utils;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    /** The elements from start (inclusive) to end (exclusive), clipped to the array. */
    public static Object[] subarray(Object[] array, int start, int end) {
        if (array == null) {
            return null;
        }
        int from = Math.max(start, 0);
        int to = Math.min(end, array.length);
        return java.util.Arrays.copyOfRange(array, Math.min(from, to), to);
    }
}
