// 宿主平台替身（stand-in for the host platform）：主实体类型。
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    public MainEntityType(String name, String displayName) {
        super(name, displayName);
    }

    /**
     * In this stub, the map holds only this entity. The platform's version also lists the entry
     * and sub-entry types.
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        return all;
    }
}
