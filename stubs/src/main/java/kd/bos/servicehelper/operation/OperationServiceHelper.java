// 宿主平台替身（stand-in for the host platform）：不经界面执行实体的操作（delete、enable、disable）于所给主键的数据。
package kd.bos.servicehelper.operation;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks) {
        FormOperate op;
        switch (operateKey) {
            case "delete":
                op = new Delete();
                break;
            case "enable":
            case "disable":
                op = new StatusConvert();
                break;
            // Any other key throws here, while the platform runs whatever operation the entity
            // defines.
            default:
                throw new IllegalArgumentException("operation " + operateKey);
        }
        op.setOperateKey(operateKey);
        op.setEntityId(entity);
        for (Object pk : pks) {
            op.getListSelectedData().add(new ListSelectedRow(pk));
        }
        return op.invoke();
    }
}
