// 宿主平台替身（stand-in for the host platform）：数据包集合（多选基础资料的行、查询结果）。
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(EntityType itemType) {
        this.itemType = itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
