// 宿主平台替身（stand-in for the host platform）：保存操作：必录字段为空时失败而不保存；单据编号为空时按编码规则取号，
// 再经 SaveServiceHelper 写入模型的数据包，并记下附件面板上新上传的附件。
package kd.bos.entity.operate;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Save extends AbstractOperate {
    @Override
    public OperationResult invoke() {
        DynamicObject data = getView().getModel().getDataEntity();
        // In this stub, only must-input fields are checked, and the result names just the first
        // empty one. The platform's save runs all of the entity's validators and reports every
        // failure.
        for (FieldProp f : ((EntityType) data.getDataEntityType()).fields.values()) {
            Object v = data.get(f.name);
            if (f.mustInput && (v == null || v.toString().isEmpty() || f.isCollection() && ((DynamicObjectCollection) v).isEmpty())) {
                OperationResult failed = new OperationResult();
                failed.setMessage("“" + f.caption + "”不能为空");
                return failed;
            }
        }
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
