/*
 * Reads signing info rows (id, sbbid, sjfkxx_tag, modifytime) for one or several declarations,
 * both through a single query sorted by modifytime descending.
 */
package kd.taxc.tsate.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申报签署信息（tsate_sign_info）：每张申报表（sbbid 为其 id 的文本）的数据反馈信息 sjfkxx_tag（JSON）。
 */
public class TsateSignInfoBusiness {

    private static final String ENTITY = "tsate_sign_info";
    private static final String FIELDS = "id,sbbid,sjfkxx_tag,modifytime";

    /** 该申报表的签署信息，最近修改的在前 */
    public static DynamicObject[] queryBySbbid(String sbbId) {
        return query(new QFilter("sbbid", "=", sbbId));
    }

    /** 这些申报表的签署信息，最近修改的在前；没有时为空数组 */
    public static DynamicObject[] queryBySbbidsDescModifytime(List<String> sbbIds) {
        return query(new QFilter("sbbid", "in", sbbIds));
    }

    private static DynamicObject[] query(QFilter filter) {
        // No matches give an empty array rather than null.
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[] { filter }, "modifytime desc")
                .toArray(new DynamicObject[0]);
    }
}
