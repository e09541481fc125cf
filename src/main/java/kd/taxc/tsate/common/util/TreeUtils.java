/*
 * Returns bos_org rows (id, number, name) for a permission result. It narrows to the permitted ids
 * unless the result grants every org, and it keeps only rows whose enable is "1" when
 * includeDisabled is false.
 */
package kd.taxc.tsate.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具
 */
public class TreeUtils {

    /**
     * 有权的组织（行含 id、number、name）。includeDisabled 为 false 时只取可用的组织。
     */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult result, boolean includeDisabled) {
        if (result == null) {
            return new DynamicObjectCollection();
        }
        List<QFilter> filters = new ArrayList<>(2);
        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
        }
        if (!includeDisabled) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        // When neither filter applies, the filter array is empty and every bos_org row is
        // returned.
        return QueryServiceHelper.query("bos_org", "id,number,name", filters.toArray(new QFilter[0]));
    }
}
