// 宿主平台替身（stand-in for the host platform）：保存操作：单据编号为空时按编码规则取号，再经 SaveServiceHelper 写入模型的数据包，并记下附件面板上新上传的附件。
package kd.bos.entity.operate;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Save extends AbstractOperate {
    @Override
    public OperationResult invoke() {
        DynamicObject data = getView().getModel().getDataEntity();
        if (data.getDataEntityType() instanceof BillEntityType) {
            String billNo = ((BillEntityType) data.getDataEntityType()).getBillNo();
            if (billNo != null && (data.getString(billNo) == null || data.getString(billNo).isEmpty())) {
                String entity = data.getDataEntityType().getName();
                data.set(billNo, ServiceFactory.getService(ICodeRuleService.class).getNumber(entity, data, null));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        if (getView() instanceof host.FormView) {
            ((host.FormView) getView()).saveAttachments();
        }
        OperationResult result = super.invoke();
        result.setMessage("保存成功 id=" + data.getPkValue());
        return result;
    }
}
