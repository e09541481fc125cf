// 宿主平台替身（stand-in for the host platform）：内存 H2 数据库，每个实体一张表，表名与列名按元数据；
// 多选基础资料的子表列为 fpkid、fid、fbasedataid、fseq。
package host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

public final class Store {
    /** 新主键的序列起点，与数据文件中手写的小 id 分开 */
    private static final long FIRST_ID = 100000001L;
    private static final AtomicLong SEQ = new AtomicLong(FIRST_ID);
    private static final AtomicLong DB_NO = new AtomicLong();
    private static Connection conn;

    private Store() {
    }

    public static synchronized Connection conn() {
        if (conn == null) {
            reset();
        }
        return conn;
    }

    /** 新建一个空库：建表并写入元数据中的预置数据。 */
    public static synchronized void reset() {
        try {
            if (conn != null) {
                conn.close();
            }
            conn = DriverManager.getConnection("jdbc:h2:mem:tsate" + DB_NO.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
            SEQ.set(FIRST_ID);
            for (EntityType t : Meta.entities().values()) {
                createTables(t);
            }
            for (Map.Entry<String, JSONArray> e : Meta.presets().entrySet()) {
                saveRows(e.getKey(), e.getValue());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long nextId() {
        return SEQ.getAndIncrement();
    }

    /** 把 JSON 行（基础资料为 id，多选基础资料为 id 列表）按实体保存。 */
    public static List<DynamicObject> saveRows(String entity, JSONArray rows) {
        EntityType t = Meta.entity(entity);
        List<DynamicObject> saved = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject o = Meta.newObject(t);
            for (String key : row.keySet()) {
                o.set(key, row.get(key));
            }
            save(o);
            saved.add(o);
        }
        return saved;
    }

    private static String idType(EntityType t) {
        return t != null && t.stringId ? "VARCHAR" : "BIGINT";
    }

    private static String colType(FieldProp f) {
        switch (f.kind) {
            case "integer":
                return "INT";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            case "basedata":
                return idType(Meta.entity(f.ref));
            default:
                return "VARCHAR";
        }
    }

    private static void createTables(EntityType t) throws SQLException {
        if (t.table == null) {
            return;
        }
        exec("CREATE TABLE IF NOT EXISTS " + t.table + " (fid " + idType(t) + " PRIMARY KEY)");
        for (FieldProp f : t.fields.values()) {
            if (f.isCollection()) {
                exec("CREATE TABLE IF NOT EXISTS " + f.table + " (fpkid BIGINT PRIMARY KEY, fid " + idType(t)
                        + ", fbasedataid " + idType(Meta.entity(f.ref)) + ", fseq INT)");
            } else {
                exec("ALTER TABLE " + t.table + " ADD COLUMN IF NOT EXISTS " + f.column + " " + colType(f));
            }
        }
    }

    private static void exec(String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /** 执行原始 SQL 查询；结果行的键为大写列名。 */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbc(params[i]));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toUpperCase(), value(rs.getObject(c)));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    private static int update(String sql, List<Object> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, jdbc(params.get(i)));
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static Object value(Object v) {
        return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
    }

    private static Object jdbc(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
    }

    /** 读出实体的全部数据（含多选基础资料）。 */
    public static List<DynamicObject> loadAll(EntityType t) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : query("SELECT * FROM " + t.table + " ORDER BY fid")) {
            out.add(read(t, row));
        }
        return out;
    }

    public static DynamicObject loadById(EntityType t, Object id) {
        List<Map<String, Object>> rows = query("SELECT * FROM " + t.table + " WHERE fid = ?", DynamicObject.normalizeId(t, id));
        return rows.isEmpty() ? null : read(t, rows.get(0));
    }

    /** 载入只有 id 的引用的其余字段；库中没有时保持只有 id。 */
    public static void fill(DynamicObject ref) {
        DynamicObject full = loadById(ref.type(), ref.getPkValue());
        if (full != null) {
            full.localData().forEach((k, v) -> ref.localData().putIfAbsent(k, v));
        }
    }

    private static DynamicObject read(EntityType t, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(t);
        Object id = row.get("FID");
        o.set("id", id);
        for (FieldProp f : t.fields.values()) {
            if (f.isCollection()) {
                DynamicObjectCollection c = new DynamicObjectCollection(f.itemType);
                for (Map<String, Object> r : query("SELECT * FROM " + f.table + " WHERE fid = ? ORDER BY fseq, fpkid", id)) {
                    DynamicObject item = c.addNew();
                    item.set("id", r.get("FPKID"));
                    item.set("fbasedataid", r.get("FBASEDATAID"));
                }
                o.localData().put(f.name, c);
            } else {
                o.set(f.name, row.get(f.column.toUpperCase()));
            }
        }
        return o;
    }

    /** 保存：无主键时取新 id；库中已有则只更新数据包中有的字段，否则插入。 */
    public static void save(DynamicObject o) {
        EntityType t = o.type();
        Object id = o.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            id = nextId();
            o.set("id", id);
        }
        boolean exists = !query("SELECT fid FROM " + t.table + " WHERE fid = ?", id).isEmpty();
        writeRow(t, o, id, exists);
    }

    private static void writeRow(EntityType t, DynamicObject o, Object id, boolean exists) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (FieldProp f : t.fields.values()) {
            boolean present = o.localData().containsKey(f.name);
            if (f.isCollection()) {
                if (present || !exists) {
                    writeCollection(f, o.getDynamicObjectCollection(f.name), id);
                }
            } else if (present || !exists) {
                cols.add(f.column);
                // 未填的长整型基础资料在库中存 0
                vals.add(o.get(f.name) == null && "basedata".equals(f.kind) && "BIGINT".equals(colType(f)) ? 0L : o.get(f.name));
            }
        }
        if (exists) {
            if (cols.isEmpty()) {
                return;
            }
            vals.add(id);
            update("UPDATE " + t.table + " SET " + String.join(" = ?, ", cols) + " = ? WHERE fid = ?", vals);
        } else {
            cols.add("fid");
            vals.add(id);
            update("INSERT INTO " + t.table + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", vals);
        }
    }

    private static void writeCollection(FieldProp f, DynamicObjectCollection rows, Object ownerId) {
        List<Object> owner = new ArrayList<>();
        owner.add(ownerId);
        update("DELETE FROM " + f.table + " WHERE fid = ?", owner);
        int seq = 0;
        for (DynamicObject row : rows) {
            long rowId = row.getLong("id");
            if (rowId == 0) {
                rowId = nextId();
                row.set("id", rowId);
            }
            List<Object> vals = new ArrayList<>();
            vals.add(rowId);
            vals.add(ownerId);
            vals.add(row.get("fbasedataid"));
            vals.add(seq++);
            update("INSERT INTO " + f.table + " (fpkid, fid, fbasedataid, fseq) VALUES (?, ?, ?, ?)", vals);
        }
    }

    public static void delete(EntityType t, Object id) {
        List<Object> p = new ArrayList<>();
        p.add(DynamicObject.normalizeId(t, id));
        for (FieldProp f : t.fields.values()) {
            if (f.isCollection()) {
                update("DELETE FROM " + f.table + " WHERE fid = ?", p);
            }
        }
        update("DELETE FROM " + t.table + " WHERE fid = ?", p);
    }

    /** 数字值的显示：去掉多余的零。 */
    public static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }
}
