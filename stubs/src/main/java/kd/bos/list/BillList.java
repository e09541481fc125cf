// 宿主平台替身（stand-in for the host platform）：列表控件 billlistap：选中的行（第一行为当前行）、刷新、列表模型。
package kd.bos.list;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public BillList(String key, ListView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    /** 宿主设置选中的行 */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selected = rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    /** 重新取数并打包（见 host.ListForm） */
    public void refresh() {
        ((host.ListForm) view).reload();
    }

    public String getBillFormId() {
        return ((ListView) view).getBillFormId();
    }

    public EntityType getEntityType() {
        return host.Meta.entity(getBillFormId());
    }

    /**
     * The model returned here ignores whatever is passed to it, and the two getters below give
     * null, unlike the platform control, which returns the list's actual model and settings.
     */
    public IListModel getListModel() {
        return rules -> {
        };
    }

    public Object getFieldControlRules() {
        return null;
    }

    public ListUserOption getListUserOption() {
        return null;
    }
}
