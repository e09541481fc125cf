// 宿主平台替身（stand-in for the host platform）：字段值改变事件。
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
    private final IDataEntityProperty property;

    public PropertyChangedArgs(Object model, IDataEntityProperty property) {
        super(model);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
