// 宿主平台替身（stand-in for the host platform）：绑定模型字段的控件。
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private final IDataEntityProperty property;

    public FieldEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
