// 宿主平台替身（stand-in for the host platform）：过滤比较符常量。
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
