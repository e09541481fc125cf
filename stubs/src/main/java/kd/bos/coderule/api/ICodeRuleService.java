// 宿主平台替身（stand-in for the host platform）：编码规则服务。
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entity, DynamicObject obj, String orgId);

    String readNumber(String entity, DynamicObject obj, String orgId);
}
