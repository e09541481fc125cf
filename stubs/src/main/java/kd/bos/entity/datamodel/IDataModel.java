// 宿主平台替身（stand-in for the host platform）：表单的数据模型（见 host.FormModel）。
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    void beginInit();

    void endInit();
}
