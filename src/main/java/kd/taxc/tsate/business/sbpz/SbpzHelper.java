/*
 * Maps a task's execute type to the display name of the voucher it downloads, and decides whether
 * a declaration-file download record already has a matching voucher row. The match compares org,
 * declaration type, and the tax period start and end by calendar day only.
 */
package kd.taxc.tsate.business.sbpz;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报凭证（tsate_sbpz_admin）
 */
public class SbpzHelper {

    public static String getPznameByExecuteType(ExecuteTypeEnums executeType) {
        return getPznameByExecuteType(executeType.getExecuteType());
    }

    /** 任务类型下载的凭证名称，其他任务类型为 null */
    public static String getPznameByExecuteType(String executeType) {
        // A switch on a null String throws NullPointerException, so null is screened out first.
        // Only WSPZ, SBBFILE, KKJT and SBJT have names.
        if (executeType == null) {
            return null;
        }
        switch (executeType) {
            case "WSPZ":
                return ResManager.loadKDString("申报凭证", "SbpzHelper_0", "taxc-tsate-formplugin");
            case "SBBFILE":
                return ResManager.loadKDString("申报表文件", "SbpzHelper_1", "taxc-tsate-formplugin");
            case "KKJT":
                return ResManager.loadKDString("扣款记录", "SbpzHelper_2", "taxc-tsate-formplugin");
            case "SBJT":
                return ResManager.loadKDString("申报记录", "SbpzHelper_3", "taxc-tsate-formplugin");
            default:
                return null;
        }
    }

    /**
     * 申报表文件下载记录是否已有凭证：组织、申报表类型与所属期起止相同
     */
    public static boolean matchSbbfileRecord(DynamicObject record, DynamicObject sbpz) {
        // The record keeps its type in "type" while the voucher keeps it in "declaretype". Both
        // dates are compared as yyyy-MM-dd text, so the time of day never matters.
        return record.getLong("org") == sbpz.getLong("org")
                && Objects.equals(record.getString("type"), sbpz.getString("declaretype"))
                && sameDay(record.getDate("skssqq"), sbpz.getDate("skssqq"))
                && sameDay(record.getDate("skssqz"), sbpz.getDate("skssqz"));
    }

    /** 两个日期是否同一天（都为空也算） */
    public static boolean sameDay(Date a, Date b) {
        return Objects.equals(DateUtils.format(a), DateUtils.format(b));
    }
}
