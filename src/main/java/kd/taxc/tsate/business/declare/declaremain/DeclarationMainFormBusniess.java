/*
 * Loads declaration main records with all header fields, either by declaration date and status or
 * by id. It also reads common values off a loaded record. Id lookups catch runtime failures, log
 * them and return empty results, so callers only need to check for empty or null.
 */
package kd.taxc.tsate.business.declare.declaremain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报表主表（tcvat_nsrxx）
 */
public class DeclarationMainFormBusniess {

    private static final Log LOGGER = LogFactory.getLog(DeclarationMainFormBusniess.class);
    private static final String DECLARE_MAIN = "tcvat_nsrxx";

    /**
     * 申报日期在区间内（含首尾）、申报状态在列表中的申报表；缴款状态列表为 null 时不按缴款状态过滤
     */
    public static List<DynamicObject> queryDeclareMainBySbrqAndStatus(Date sbrqFrom, Date sbrqTo, List<String> declareStatuses, List<String> payStatuses) {
        // Both date bounds are inclusive, and declareStatuses is always part of the filter, unlike
        // payStatuses.
        QFilter filter = new QFilter("sbrq", ">=", sbrqFrom).and("sbrq", "<=", sbrqTo).and("declarestatus", "in", declareStatuses);
        if (payStatuses != null) {
            filter.and("paystatus", "in", payStatuses);
        }
        return load(new QFilter[]{filter});
    }

    /** 按主键取申报表，没有或出错时返回 null */
    public static DynamicObject queryOneByIdNotThrowEx(Long id) {
        // A null id becomes a null list, which comes back empty, so the result is null without a
        // query.
        List<DynamicObject> list = queryByIdsNotThrowEx(id == null ? null : Collections.singletonList(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** 按主键取申报表，没有或出错时返回空列表 */
    public static List<DynamicObject> queryByIdsNotThrowEx(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return load(new QFilter[]{new QFilter("id", "in", ids)});
        } catch (RuntimeException e) {
            LOGGER.error("query tcvat_nsrxx failed", e);
            return new ArrayList<>();
        }
    }

    /** 申报表上基础资料属性的 id，属性为空时返回 null */
    public static Long getPropertyIdFromDeclare(DynamicObject declare, String propertyName) {
        Object value = declare.get(propertyName);
        // A base-data property holds a DynamicObject, and its primary key is used. For example, an
        // org reference with key 100 gives 100L.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Keys that are not numbers, such as a string id, and empty values give null.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /** 申报表的申报表类型编码：取模板类型，未设时取类型 */
    public static String getDeclareTypeByModel3(DynamicObject declare) {
        DynamicObject template = declare.getDynamicObject("templatetype");
        // The template's id is used when a template is set; otherwise the type field is read as a
        // string.
        return template != null ? template.getString("id") : declare.getString("type");
    }

    private static List<DynamicObject> load(QFilter[] filters) {
        // The array is wrapped in an ArrayList so that callers can change the returned list.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(DECLARE_MAIN, MetadataUtil.getAllFieldString(DECLARE_MAIN), filters)));
    }
}
