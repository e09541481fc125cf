/*
 * Queries enabled organizations directly from bos_org on every call, with no caching.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织服务
 */
public class OrgServiceHelper {

    /** 全部可用组织（行含 id、number、name） */
    public static DynamicObjectCollection getOrgLists() {
        // The enable field is compared with the text "1".
        return QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{new QFilter("enable", "=", "1")});
    }
}
