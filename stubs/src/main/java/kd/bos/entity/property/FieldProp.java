// 宿主平台替身（stand-in for the host platform）：元数据中的一个字段。
// kind: text, combo, integer, boolean, date, basedata, mulbasedata。
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class FieldProp implements IDataEntityProperty {
    public final String name;
    public final String kind;
    public final String column;
    /** basedata / mulbasedata 引用的实体 */
    public final String ref;
    /** mulbasedata 的子表 */
    public final String table;
    public final Object defaultValue;
    public final String caption;
    /** 必录：保存时不能为空 */
    public final boolean mustInput;
    /** mulbasedata 行的类型 */
    public EntityType itemType;

    protected FieldProp(JSONObject f) {
        this.name = f.getString("key");
        this.kind = f.getString("kind") == null ? "text" : f.getString("kind");
        this.column = f.getString("column") == null ? "f" + name : f.getString("column");
        this.ref = f.getString("ref");
        this.table = f.getString("table");
        this.defaultValue = f.get("default");
        this.caption = f.getString("name") == null ? name : f.getString("name");
        this.mustInput = f.getBooleanValue("mustinput");
    }

    public static FieldProp of(JSONObject f) {
        String kind = f.getString("kind");
        if ("combo".equals(kind)) {
            return new ComboProp(f);
        }
        return new FieldProp(f);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public boolean isCollection() {
        return "mulbasedata".equals(kind);
    }

    public boolean isText() {
        return "text".equals(kind) || "combo".equals(kind);
    }
}
