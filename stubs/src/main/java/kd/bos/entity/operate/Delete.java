// 宿主平台替身（stand-in for the host platform）：删除操作：删除选中的行；没有选中的行时失败。
package kd.bos.entity.operate;

import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class Delete extends AbstractOperate {
    @Override
    public OperationResult invoke() {
        return forSelected("删除成功", pks -> {
            EntityType type = host.Meta.entity(getEntityId());
            for (Object pk : pks) {
                host.Store.delete(type, pk);
            }
        });
    }
}
