// 宿主平台替身（stand-in for the host platform）：列表选中的一行（只有单据头，没有分录行）。
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getEntryEntityKey() {
        return null;
    }

    public String getSubEntryEntityKey() {
        return null;
    }
}
