// 宿主平台替身（stand-in for the host platform）：平铺查询。每行的键为所选字段名或其别名（"org.id as id"），
// 基础资料取其 id；路径经过多选基础资料或分录时每行一条。
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        EntityType t = host.Meta.entity(entity);
        List<String> paths = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String f : fields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\s+as\\s+|\\s+AS\\s+");
            paths.add(parts[0].trim());
            keys.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
        EntityType rowType = new EntityType(entity, null);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject o : BusinessDataServiceHelper.select(entity, null, filters)) {
            String coll = collectionOf(t, paths);
            List<DynamicObject> sources = new ArrayList<>();
            if (coll != null && !o.getDynamicObjectCollection(coll).isEmpty()) {
                sources.addAll(o.getDynamicObjectCollection(coll));
            } else {
                sources.add(null);
            }
            for (DynamicObject item : sources) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < paths.size(); i++) {
                    String p = paths.get(i);
                    Object v;
                    if (coll != null && (p.equals(coll) || p.startsWith(coll + "."))) {
                        String rest = p.equals(coll) ? "fbasedataid" : p.substring(coll.length() + 1);
                        v = item == null ? null : item.get(rest);
                    } else {
                        v = o.get(p);
                    }
                    row.localData().put(keys.get(i), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                row.setOrder(keys);
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(rows, orderBy);
        }
        return rows;
    }

    /** 按 "字段 [asc|desc], ..." 排序。 */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = Comparator.comparing(r -> (Comparable) comparable(r.get(p[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Comparable<?> comparable(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return (Comparable<?>) v;
    }

    private static String collectionOf(EntityType t, List<String> paths) {
        for (String p : paths) {
            FieldProp f = t.field(p.split("\\.")[0]);
            if (f != null && f.isCollection()) {
                return f.name;
            }
        }
        return null;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
