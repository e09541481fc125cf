// 宿主平台替身（stand-in for the host platform）：读取 src/main/resources/metadata/*.json 中的实体、表单与预置数据。
// 文件格式：{"entities":[{"id","name","kind":"bill|basedata","table","stringId","fields":[{"key","kind","column","ref","table","items","default","name"}]}],
//            "forms":[{...}], "lists":[{...}], "data":{"实体":[{字段:值}]}}（列表见 host.ListForm）
package host;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

public final class Meta {
    private static Map<String, EntityType> entities;
    private static Map<String, JSONObject> forms;
    private static Map<String, JSONObject> lists;
    private static Map<String, JSONArray> presets;
    private static final Map<String, EntityType> formTypes = new java.util.HashMap<>();

    private Meta() {
    }

    private static synchronized void load() {
        if (entities != null) {
            return;
        }
        Map<String, EntityType> es = new LinkedHashMap<>();
        Map<String, JSONObject> fs = new LinkedHashMap<>();
        Map<String, JSONObject> ls = new LinkedHashMap<>();
        Map<String, JSONArray> ps = new LinkedHashMap<>();
        for (JSONObject doc : documents()) {
            JSONArray arr = doc.getJSONArray("entities");
            for (int i = 0; arr != null && i < arr.size(); i++) {
                EntityType t = entityType(arr.getJSONObject(i));
                es.put(t.getName(), t);
            }
            arr = doc.getJSONArray("forms");
            for (int i = 0; arr != null && i < arr.size(); i++) {
                fs.put(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i));
            }
            arr = doc.getJSONArray("lists");
            for (int i = 0; arr != null && i < arr.size(); i++) {
                JSONObject l = arr.getJSONObject(i);
                l.put("kind", "list");
                ls.put(l.getString("id"), l);
            }
            JSONObject data = doc.getJSONObject("data");
            if (data != null) {
                for (String key : data.keySet()) {
                    ps.computeIfAbsent(key, k -> new JSONArray()).addAll(data.getJSONArray(key));
                }
            }
        }
        forms = fs;
        lists = ls;
        presets = ps;
        entities = es;
    }

    private static List<JSONObject> documents() {
        List<JSONObject> docs = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                Arrays.sort(files);
                for (File f : files) {
                    docs.add(JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("metadata", e);
        }
        return docs;
    }

    private static EntityType entityType(JSONObject e) {
        String id = e.getString("id");
        String kind = e.getString("kind");
        EntityType t = "bill".equals(kind) ? new BillEntityType(id, e.getString("name"))
                : "basedata".equals(kind) ? new BasedataEntityType(id, e.getString("name"))
                : new MainEntityType(id, e.getString("name"));
        t.table = e.getString("table");
        t.stringId = e.getBooleanValue("stringId");
        addFields(t, e.getJSONArray("fields"));
        return t;
    }

    private static void addFields(EntityType t, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            FieldProp p = FieldProp.of(f);
            if (p.isCollection()) {
                p.itemType = new EntityType(p.name, p.caption);
                JSONObject row = new JSONObject();
                row.put("key", "fbasedataid");
                row.put("kind", "basedata");
                row.put("ref", p.ref);
                p.itemType.fields.put("fbasedataid", FieldProp.of(row));
            }
            if (p.itemType != null) {
                p.itemType.setParent(t);
            }
            t.fields.put(p.name, p);
        }
    }

    public static Map<String, EntityType> entities() {
        load();
        return entities;
    }

    /** 实体类型；不存在时抛出异常。 */
    public static EntityType entity(String id) {
        EntityType t = entities().get(id);
        if (t == null) {
            throw new IllegalArgumentException("no entity metadata: " + id);
        }
        return t;
    }

    public static Map<String, JSONObject> forms() {
        load();
        return forms;
    }

    public static JSONObject form(String id) {
        return forms().get(id);
    }

    public static Map<String, JSONObject> lists() {
        load();
        return lists;
    }

    /** 打开参数所指的表单或列表的元数据：列表参数按表单标识、再按所列单据找列表；没有时为 null。 */
    public static JSONObject view(FormShowParameter p) {
        if (p instanceof ListShowParameter) {
            JSONObject l = lists().get(p.getFormId());
            return l != null ? l : lists().get(((ListShowParameter) p).getBillFormId());
        }
        return form(p.getFormId());
    }

    /** 表单的实体类型：元数据 entity 所指的实体，或表单自带的字段（动态表单，没有表）。 */
    public static synchronized EntityType formType(JSONObject f) {
        if (f.getString("entity") != null) {
            return entity(f.getString("entity"));
        }
        return formTypes.computeIfAbsent(f.getString("id"), k -> entityType(f));
    }

    public static Map<String, JSONArray> presets() {
        load();
        return presets;
    }

    /** 新建数据包：带元数据缺省值，主键为空（0）。 */
    public static DynamicObject newObject(EntityType t) {
        DynamicObject o = new DynamicObject(t);
        for (FieldProp f : t.fields.values()) {
            if (f.defaultValue != null) {
                o.set(f.name, f.defaultValue);
            }
        }
        return o;
    }

    /** 日期文本：yyyy-MM-dd[ HH:mm:ss]，或 today（今天零点）、now-N（N 分钟前），供示例数据使用 */
    public static Date parseDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        if ("today".equals(s.trim())) {
            return Date.from(java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
        }
        if (s.trim().startsWith("now-")) {
            return new Date(System.currentTimeMillis() - Long.parseLong(s.trim().substring(4)) * 60000L);
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date: " + s, e);
        }
    }
}
