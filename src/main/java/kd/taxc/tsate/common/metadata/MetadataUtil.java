/*
 * Builds a comma-separated list of select fields for an entity from its cached metadata.
 */
package kd.taxc.tsate.common.metadata;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 实体的全部表头字段，逗号分隔，以 id 开头；多选基础资料、分录与附件不在内（查询时它们会把一行拆成多行）
     */
    public static String getAllFieldString(String entityNumber) {
        StringJoiner fields = new StringJoiner(",");
        // id is always put first, whatever the property list holds.
        fields.add("id");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            // Only FieldProp instances whose isCollection is true are dropped. Every other
            // property, field or not, is added by name.
            if (!(property instanceof FieldProp && ((FieldProp) property).isCollection())) {
                fields.add(property.getName());
            }
        }
        return fields.toString();
    }
}
