// 宿主平台替身（stand-in for the host platform）：确认框的回调标识与回调对象。
package kd.bos.form;

import java.util.Map;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IConfirmCallBack callBack;
    private Map<String, String> operateOption;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack callBack) {
        this.callBackId = callBackId;
        this.callBack = callBack;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getCallBack() {
        return callBack;
    }

    public Map<String, String> getOperateOption() {
        return operateOption;
    }

    public void setOperateOption(Map<String, String> operateOption) {
        this.operateOption = operateOption;
    }
}
