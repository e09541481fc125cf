// 宿主平台替身（stand-in for the host platform）：表单操作的根类；getSource() 给插件的操作对象都是它的子类。
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** 操作本身（插件事件之间执行）；基类什么也不做，结果为成功。 */
    public OperationResult invoke() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
