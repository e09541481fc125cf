/*
 * Decides which channels can download historical declaration data and with which data types. A
 * channel supports a declaration only when it is in the supplier list and the declaration type's
 * code is in the type list. getDeclareDataType checks each organization's configured channels
 * through TsateCommonConfig.
 */
package kd.taxc.tsate.business;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 历史申报数据下载：哪些通道支持哪些申报表与申报数据方式。
 * 支持历史下载的通道为电子税务局直连与企享云，申报表为下载界面列出的六种，申报数据方式为 0 期初录入、1 本期新增。
 */
public class TsateDeclareHistoryBusiness {

    private static final List<SupplierEnum> SUPPORT_SUPPLIERS = Arrays.asList(SupplierEnum.ZWY, SupplierEnum.QXY);
    private static final List<String> SUPPORT_DECLARE_TYPES = Arrays.asList("zzsybnsr", "zdsybs_yd", "qysdsjb", "FR0002",
            "FR0003", "zzsxgmnsr");
    private static final List<String> SUPPORT_DATA_TYPES = Arrays.asList("0", "1");

    /**
     * 所给通道中第一个支持以该申报数据方式下载该申报表的通道；没有时返回 null。
     */
    public static SupplierEnum selectSupportSupplierFirst(Set<SupplierEnum> suppliers, String declareDataType, DeclareTypeEnum declareType) {
        for (SupplierEnum supplier : suppliers) {
            // The data-type check does not depend on the supplier, so any type other than "0" or
            // "1" returns null. Otherwise the iteration order of the set decides which supporting
            // supplier is returned.
            if (support(supplier, declareType) && SUPPORT_DATA_TYPES.contains(declareDataType)) {
                return supplier;
            }
        }
        return null;
    }

    /**
     * 各组织的通道中至少一个支持该申报表时可选的申报数据方式（各组织合并）；都不支持时为空集。
     */
    public static Set<String> getDeclareDataType(List<Long> orgIds, DeclareTypeEnum declareType) {
        Set<String> dataTypes = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            for (SupplierEnum supplier : TsateCommonConfig.getInstance().getAllSupplier(orgId)) {
                if (support(supplier, declareType)) {
                    // The result is therefore either empty or exactly {"0", "1"}, and one
                    // supporting channel in any organization is enough.
                    dataTypes.addAll(SUPPORT_DATA_TYPES);
                }
            }
        }
        return dataTypes;
    }

    private static boolean support(SupplierEnum supplier, DeclareTypeEnum declareType) {
        // A null declaration type is never supported, so both public methods return their empty
        // result for it.
        return declareType != null && SUPPORT_SUPPLIERS.contains(supplier) && SUPPORT_DECLARE_TYPES.contains(declareType.getCode());
    }
}
