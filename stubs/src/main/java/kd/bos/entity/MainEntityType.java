// 宿主平台替身（stand-in for the host platform）：主实体类型，含其全部分录类型。
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (FieldProp f : type.fields.values()) {
            if ("entry".equals(f.kind)) {
                all.put(f.itemType.getName(), f.itemType);
                collect(f.itemType, all);
            }
        }
    }
}
