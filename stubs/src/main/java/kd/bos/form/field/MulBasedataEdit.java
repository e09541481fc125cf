// 宿主平台替身（stand-in for the host platform）：多选基础资料字段控件。
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }
}
