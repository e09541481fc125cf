package kd.taxc.tsate.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * 判空工具
 */
public class EmptyCheckUtils {

    /**
     * null、空白文本、空集合/Map/数组为空；有权组织结果既无全部组织权限又无组织时为空；其余（含 0）不为空
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof HasPermOrgResult) {
            HasPermOrgResult result = (HasPermOrgResult) value;
            return !result.hasAllOrgPerm() && isEmpty(result.getHasPermOrgs());
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
