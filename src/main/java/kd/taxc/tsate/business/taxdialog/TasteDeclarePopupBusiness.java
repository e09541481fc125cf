/*
 * Reads popup settings for a batch of declarations and reduces them to one recognised status per
 * declaration.
 */
package kd.taxc.tsate.business.taxdialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;

/**
 * 申报弹窗（tsate_declare_popup）：通道在申报时要求用户确认的弹窗，每张申报表（sbbid 为其 id 的文本）一行。
 */
public class TasteDeclarePopupBusiness {

    /**
     * 申报表 id → 弹窗状态，取最近修改的一行；没有弹窗设置的申报表不在结果中。
     */
    public static Map<Long, PoppupStatusEnum> querySbPopupStatus(List<Long> declareIds) {
        Map<Long, PoppupStatusEnum> result = new HashMap<>();
        // Ids are compared as strings in the sbbid filter, so they are converted before the in
        // condition.
        List<String> sbbIds = declareIds.stream().map(String::valueOf).collect(Collectors.toList());
        for (DynamicObject row : QueryServiceHelper.query("tsate_declare_popup", "sbbid,status,modifytime",
                new QFilter[] { new QFilter("sbbid", "in", sbbIds) }, "modifytime desc")) {
            for (PoppupStatusEnum status : PoppupStatusEnum.values()) {
                if (status.name().equals(row.getString("status"))) {
                    // Rows arrive newest first, so putIfAbsent keeps the newest row whose status
                    // names an enum constant. A newer row with an unrecognised status is skipped,
                    // and an older valid row can then win.
                    result.putIfAbsent(Long.valueOf(row.getString("sbbid")), status);
                }
            }
        }
        return result;
    }
}
