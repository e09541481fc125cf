// 宿主平台替身（stand-in for the host platform）：记录并打印每个效果，一行一条，前缀为表单标识；测试读同样的记录。
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    public static boolean print = true;

    private Out() {
    }

    public static synchronized void emit(String prefix, String text) {
        String line = prefix + ": " + text;
        LINES.add(line);
        if (print) {
            System.out.println(line);
        }
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }

    /** 值的稳定文本：Map 按键排序，日期为 yyyy-MM-dd[ HH:mm:ss]，基础资料为其 id。 */
    public static String text(Object v) {
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(", ", "{", "}");
            new TreeMap<>((Map<?, ?>) v).forEach((k, x) -> j.add(k + "=" + text(x)));
            return j.toString();
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (Object x : (Collection<?>) v) {
                j.add(text(x));
            }
            return j.toString();
        }
        if (v instanceof Object[]) {
            return text(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Date || v instanceof DynamicObject || v instanceof java.math.BigDecimal) {
            return Store.text(v);
        }
        return String.valueOf(v);
    }
}
