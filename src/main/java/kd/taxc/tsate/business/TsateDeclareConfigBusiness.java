/*
 * Looks up the id of one organization's declaration config; queryOne gives a matching row or null.
 */
package kd.taxc.tsate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申报配置（tsate_declare_config）
 */
public class TsateDeclareConfigBusiness {

    /**
     * 组织的申报配置（只含 id）；没有时返回 null。
     */
    public static DynamicObject getOneConfigIdByOrgId(Long orgId) {
        return QueryServiceHelper.queryOne("tsate_declare_config", "id", new QFilter[] { new QFilter("org", "=", orgId) });
    }
}
