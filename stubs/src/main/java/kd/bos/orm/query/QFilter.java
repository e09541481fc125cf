// 宿主平台替身（stand-in for the host platform）：过滤条件，在载入的数据包上求值。
// 支持 =、!=、>=、<、<=、in，带点的路径，经过集合的路径（任一行满足即可），
// 基础资料与值比较时比较其 id；and 把条件接在本条件上并返回本条件。
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static class QFilterNest {
        private final QFilter filter;

        QFilterNest(QFilter filter) {
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> out = new ArrayList<>();
        for (QFilterNest n : nests) {
            out.add(n);
            if (recursive) {
                out.addAll(n.filter.getNests(true));
            }
        }
        return out;
    }

    /** 拆成简单条件：没有嵌套时为本条件，否则为顶层条件的副本加上各个 and 条件。 */
    public List<QFilter> recombine() {
        if (nests.isEmpty()) {
            return new ArrayList<>(Collections.singletonList(this));
        }
        List<QFilter> out = new ArrayList<>();
        out.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            out.addAll(n.filter.recombine());
        }
        return out;
    }

    /** 数据包是否满足本条件及其全部嵌套条件。 */
    public boolean test(DynamicObject obj) {
        boolean ok = testSelf(obj);
        for (QFilterNest n : nests) {
            ok = ok && n.filter.test(obj);
        }
        return ok;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> vals = obj.values(property);
        if (vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "in":
                return valueList().stream().anyMatch(x -> compare(v, x) == 0);
            case "=":
                return compare(v, value) == 0;
            case "!=":
                return compare(v, value) != 0;
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = compare(v, value);
                return ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private Collection<?> valueList() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? "1" : "0";
        }
        return v;
    }

    /** 比较两个值：数字按数值，日期按时间，其余按文本；null 只与 null 相等。 */
    static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + text(value));
        for (QFilterNest n : nests) {
            sb.append(" and (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v instanceof Object[]) {
            return Arrays.toString((Object[]) v);
        }
        return v instanceof Date ? host.Store.text(v) : String.valueOf(v);
    }
}
