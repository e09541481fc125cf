/*
 * A single null-or-empty test covering text, collections, maps and arrays.
 */
package kd.taxc.tsate.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class EmptyCheckUtils {

    /**
     * null、空白文本、空集合/Map/数组为空；其余（含 0）不为空
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Text made only of spaces, such as "  ", counts as empty after trimming.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            // Reflection also covers primitive arrays such as int[], which a cast to Object[]
            // would miss.
            return Array.getLength(value) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
