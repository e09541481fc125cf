// 宿主平台替身（stand-in for the host platform）：操作列中的一项（名称、颜色、是否显示）。
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {
    private LocaleString operationName;
    private String foreColor;
    private boolean visible = true;

    public OperationColItem(String name) {
        this.operationName = new LocaleString(name);
    }

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
