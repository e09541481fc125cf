// 宿主平台替身（stand-in for the host platform）：列表选中的行。
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        return new Object[0];
    }

    public Object[] getSubEntryPrimaryKeyValues() {
        return new Object[0];
    }
}
