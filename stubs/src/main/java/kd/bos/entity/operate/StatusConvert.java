// 宿主平台替身（stand-in for the host platform）：状态转换操作：enable 把选中行的使用状态置为可用，disable 置为禁用。
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class StatusConvert extends AbstractOperate {
    @Override
    public OperationResult invoke() {
        boolean enable = "enable".equalsIgnoreCase(getOperateKey());
        return forSelected(enable ? "启用成功" : "禁用成功", pks -> {
            DynamicObject[] objs = BusinessDataServiceHelper.load(getEntityId(), "enable", new QFilter[] {new QFilter("id", "in", pks)});
            for (DynamicObject o : objs) {
                o.set("enable", enable ? "1" : "0");
            }
            SaveServiceHelper.save(objs);
        });
    }
}
