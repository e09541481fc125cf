// 宿主平台替身（stand-in for the host platform）：按实体载入数据包；过滤在载入的数据包上求值，
// 只取部分字段时结果先有 id，再按所给顺序有各字段（带点的字段以原名保存）。
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return select(entity, fields, filters).toArray(new DynamicObject[0]);
    }

    /** 满足条件的数据包，按 fields 取字段（fields 为空或 * 时为完整数据包）。 */
    public static List<DynamicObject> select(String entity, String fields, QFilter[] filters) {
        EntityType t = host.Meta.entity(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : host.Store.loadAll(t)) {
            if (QFilter.testAll(filters, o)) {
                out.add(project(o, fields));
            }
        }
        return out;
    }

    private static DynamicObject project(DynamicObject full, String fields) {
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            return full;
        }
        DynamicObject o = new DynamicObject(full.type());
        List<String> order = new ArrayList<>();
        order.add("id");
        o.localData().put("id", full.getPkValue());
        for (String f : fields.split(",")) {
            String key = f.trim();
            if (!key.isEmpty() && !"id".equals(key)) {
                order.add(key);
                o.localData().put(key, full.get(key));
            }
        }
        o.setOrder(order);
        return o;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        if (pk == null || "".equals(pk.toString())) {
            return null;
        }
        return host.Store.loadById(host.Meta.entity(entity), pk);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> list = select(entity, fields, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return host.Meta.newObject(host.Meta.entity(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : select(entity, fields, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
