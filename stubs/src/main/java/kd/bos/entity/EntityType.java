// 宿主平台替身（stand-in for the host platform）：实体类型（表、字段、主键类型），由 host.Meta 从元数据建立。
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class EntityType implements IDataEntityType {
    protected String name;
    protected LocaleString displayName;
    /** 表名；没有表的实体（动态表单、查询行）为 null */
    public String table;
    /** 主键是否为文本（如申报表类型以编码为主键） */
    public boolean stringId;
    public final Map<String, FieldProp> fields = new LinkedHashMap<>();
    protected EntityType parent;

    public EntityType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return new LinkedHashMap<>(fields);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(fields.values());
        return c;
    }

    public IDataEntityProperty findProperty(String name) {
        return fields.get(name);
    }

    public FieldProp field(String name) {
        return fields.get(name);
    }
}
