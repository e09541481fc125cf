// 宿主平台替身（stand-in for the host platform）：下拉字段控件；设置的下拉项记录为视图效果。
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, IFormView view, IDataEntityProperty property) {
        super(key, view, property);
    }

    /**
     * The items are only recorded as a view effect and not kept, whereas the platform shows them
     * in the field's dropdown.
     */
    public void setComboItems(List<ComboItem> items) {
        List<String> shown = new ArrayList<>();
        for (ComboItem item : items) {
            shown.add(item.getValue() + " " + item.getCaption());
        }
        ((host.FormView) view).effect("comboItems " + key + " " + shown);
    }
}
