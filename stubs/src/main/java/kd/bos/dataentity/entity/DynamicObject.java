// 宿主平台替身（stand-in for the host platform）：数据包。值按元数据字段保存；基础资料按 id 设置、读回对象（首次读取其字段时才从库中载入）；
// 多选基础资料为 DynamicObjectCollection；支持带点的路径。
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> data = new LinkedHashMap<>();
    /** 只取部分字段时的属性顺序（get(int) 按此取值），为 null 时按 id 加元数据字段顺序 */
    private List<String> order;
    /** 只持有 id 的引用，读取其他字段时才载入 */
    private boolean lazy;

    public DynamicObject(IDataEntityType type) {
        this.type = (EntityType) type;
    }

    /** 基础资料引用：先只有 id。 */
    public static DynamicObject ref(EntityType type, Object id) {
        DynamicObject o = new DynamicObject(type);
        o.data.put("id", normalizeId(type, id));
        o.lazy = type.table != null;
        return o;
    }

    public static Object normalizeId(EntityType type, Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getPkValue();
        }
        if (id == null || type == null || type.stringId) {
            return id == null ? null : id.toString();
        }
        return id instanceof Long ? id : Long.valueOf(id.toString().trim());
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public EntityType type() {
        return type;
    }

    public Map<String, Object> localData() {
        return data;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }

    public Object getPkValue() {
        Object id = data.get("id");
        if (id == null) {
            return type != null && type.stringId ? "" : 0L;
        }
        return id;
    }

    public Object get(String key) {
        if (data.containsKey(key)) {
            return data.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            return null;
        }
        if (lazy) {
            host.Store.fill(this);
            lazy = false;
            if (data.containsKey(key)) {
                return data.get(key);
            }
        }
        FieldProp f = type == null ? null : type.field(key);
        // In this stub, a name that is neither stored nor a field in the metadata gives null, and
        // set stores any key. The platform's DynamicObject throws for a property its type does not
        // define.
        if (f == null) {
            return null;
        }
        Object def = defaultValue(f);
        if (f.isCollection()) {
            data.put(key, def);
        }
        return def;
    }

    public Object get(int index) {
        List<String> keys = order;
        if (keys == null) {
            keys = new ArrayList<>();
            keys.add("id");
            if (type != null) {
                keys.addAll(type.fields.keySet());
            }
        }
        return get(keys.get(index));
    }

    public void set(String key, Object value) {
        if ("id".equals(key)) {
            data.put(key, normalizeId(type, value));
            return;
        }
        FieldProp f = type == null ? null : type.field(key);
        data.put(key, f == null ? value : convert(f, value));
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    /** 字段的缺省值：元数据的 default，否则文本为 ""、布尔为 false、集合为空集合。 */
    private static Object defaultValue(FieldProp f) {
        if (f.isCollection()) {
            return new DynamicObjectCollection(f.itemType);
        }
        if (f.defaultValue != null) {
            return convert(f, f.defaultValue);
        }
        if (f.isText()) {
            return "";
        }
        return "boolean".equals(f.kind) ? Boolean.FALSE : null;
    }

    /** 按字段类型转换设置的值。 */
    private static Object convert(FieldProp f, Object v) {
        switch (f.kind) {
            case "basedata":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                // 空值与 0 表示未填：引用为 null
                if ("".equals(v.toString().trim()) || "0".equals(v.toString().trim())) {
                    return null;
                }
                return ref(host.Meta.entity(f.ref), v);
            case "mulbasedata":
                if (v instanceof DynamicObjectCollection) {
                    return v;
                }
                DynamicObjectCollection c = new DynamicObjectCollection(f.itemType);
                if (v != null) {
                    Collection<?> ids = v instanceof Collection ? (Collection<?>) v
                            : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : Collections.singletonList(v);
                    for (Object id : ids) {
                        c.addNew().set("fbasedataid", id);
                    }
                }
                return c;
            case "date":
                return v instanceof String ? host.Meta.parseDate((String) v) : v;
            case "boolean":
                return v == null ? Boolean.FALSE : v instanceof Boolean ? v
                        : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "integer":
                return v == null || v instanceof Integer ? v : "".equals(v) ? null : (int) toLong(v);
            default:
                return v == null ? "" : v instanceof String ? v : String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
    }

    /** 按路径取全部值（路径经过集合时展开），供过滤使用。 */
    public List<Object> values(String path) {
        List<Object> out = new ArrayList<>();
        collect(this, path, out);
        return out;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, path, out);
            }
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            return;
        }
        DynamicObject o = (DynamicObject) cur;
        if (o.data.containsKey(path)) {
            out.add(o.data.get(path));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = o.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.get("fbasedataid") != null ? row.get("fbasedataid") : row);
                }
            } else {
                out.add(v);
            }
            return;
        }
        Object head = o.get(path.substring(0, dot));
        if (head != null) {
            collect(head, path.substring(dot + 1), out);
        }
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + data;
    }
}
