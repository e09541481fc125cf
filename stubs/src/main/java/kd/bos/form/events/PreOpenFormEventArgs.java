// 宿主平台替身（stand-in for the host platform）：表单打开前事件；取消后表单不打开，并显示取消原因（可设为以弹窗显示）。
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;
    private boolean popWindow;

    public PreOpenFormEventArgs(FormShowParameter parameter) {
        super(parameter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public boolean isPopWindow() {
        return popWindow;
    }

    public void setPopWindow(boolean popWindow) {
        this.popWindow = popWindow;
    }
}
