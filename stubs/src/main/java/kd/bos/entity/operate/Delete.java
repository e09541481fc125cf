// 宿主平台替身（stand-in for the host platform）：删除操作：删除选中的行；没有选中的行时失败。
package kd.bos.entity.operate;

import java.util.Arrays;

import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class Delete extends AbstractOperate {
    @Override
    public OperationResult invoke() {
        Object[] pks = getListSelectedData().getPrimaryKeyValues();
        OperationResult result = new OperationResult();
        if (pks.length == 0) {
            result.setMessage("没有选中的数据");
            return result;
        }
        EntityType type = host.Meta.entity(getEntityId());
        for (Object pk : pks) {
            host.Store.delete(type, pk);
        }
        result.setSuccess(true);
        result.setMessage("删除成功 " + Arrays.toString(pks));
        return result;
    }
}
