// 宿主平台替身（stand-in for the host platform）：字符串工具（空值安全）。
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNotBlank(Object s) {
        return s != null && !s.toString().trim().isEmpty();
    }

    public static boolean isBlank(String s) {
        return !isNotBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
