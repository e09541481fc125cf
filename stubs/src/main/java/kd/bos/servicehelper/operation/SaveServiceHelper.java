// 宿主平台替身（stand-in for the host platform）：保存数据包（新 id 来自同一序列；已存在的只更新数据包中有的字段）。
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            host.Store.save(o);
        }
        return objs;
    }
}
