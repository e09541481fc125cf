// 宿主平台替身（stand-in for the host platform）：表单操作的根类；getSource() 给插件的操作对象都是它的子类。
package kd.bos.form.operate;

import java.util.Arrays;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private IFormView view;
    /** 列表上的操作：所列实体与选中的行 */
    private String entityId;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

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

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** 操作本身（插件事件之间执行）；基类什么也不做，结果为成功。 */
    public OperationResult invoke() {
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /** 作用于选中行的操作：没有选中的行时失败，否则对其主键执行 action，信息为 done 加主键。 */
    protected OperationResult forSelected(String done, Consumer<Object[]> action) {
        Object[] pks = listSelectedData.getPrimaryKeyValues();
        OperationResult result = new OperationResult();
        if (pks.length == 0) {
            result.setMessage("没有选中的数据");
            return result;
        }
        action.accept(pks);
        result.setSuccess(true);
        result.setMessage(done + " " + Arrays.toString(pks));
        return result;
    }
}
