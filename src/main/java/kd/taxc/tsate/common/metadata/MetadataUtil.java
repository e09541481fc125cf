package kd.taxc.tsate.common.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 实体的全部字段，以逗号分隔（id 在前），供 load/query 选字段
     */
    public static String getAllFieldString(String entityNumber) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            fields.add(property.getName());
        }
        return String.join(",", fields);
    }
}
