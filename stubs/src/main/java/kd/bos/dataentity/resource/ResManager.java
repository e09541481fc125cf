// 宿主平台替身（stand-in for the host platform）：多语言文本。只有一种语言：返回原文，给了参数时才格式化。
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
