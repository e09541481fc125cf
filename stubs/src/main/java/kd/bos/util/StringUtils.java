// 宿主平台替身（stand-in for the host platform）：字符串工具。
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
