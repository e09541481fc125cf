// 宿主平台替身（stand-in for the host platform）：打包一格的事件：来源为列描述，带行、显示值（操作列为操作项列表）与该行不显示链接的列。
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private List<String> noLinkKey;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue, List<String> noLinkKey) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
        this.noLinkKey = noLinkKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public void setNoLinkKey(List<String> noLinkKey) {
        this.noLinkKey = noLinkKey;
    }
}
