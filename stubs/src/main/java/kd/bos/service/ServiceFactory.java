// 宿主平台替身（stand-in for the host platform）：服务工厂，提供编码规则服务。
// 编码为 实体标识大写 + 6 位流水号（每实体各自计数）；readNumber 给出 getNumber 为同一数据包给过的编号，没有时取下一个。
package kd.bos.service;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class ServiceFactory {
    private static final Map<String, Integer> SERIALS = new HashMap<>();
    private static final Map<DynamicObject, String> GIVEN = new IdentityHashMap<>();

    private static final ICodeRuleService CODE_RULE = new ICodeRuleService() {
        @Override
        public String getNumber(String entity, DynamicObject obj, String orgId) {
            synchronized (SERIALS) {
                int n = SERIALS.merge(entity, 1, Integer::sum);
                String number = entity.toUpperCase() + String.format("%06d", n);
                GIVEN.put(obj, number);
                return number;
            }
        }

        @Override
        public String readNumber(String entity, DynamicObject obj, String orgId) {
            synchronized (SERIALS) {
                String number = GIVEN.get(obj);
                return number != null ? number : getNumber(entity, obj, orgId);
            }
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> cls) {
        if (cls == ICodeRuleService.class) {
            return (T) CODE_RULE;
        }
        // Any service other than the code rule service throws here, while the platform factory
        // supplies many more.
        throw new IllegalArgumentException("no service: " + cls.getName());
    }

    public static void reset() {
        synchronized (SERIALS) {
            SERIALS.clear();
            GIVEN.clear();
        }
    }
}
