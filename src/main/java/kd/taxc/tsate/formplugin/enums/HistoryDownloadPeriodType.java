/*
 * Records which tax period types each declaration-type code may use when downloading historical
 * declaration data. Callers pass a code to getTaxPeriodTypeCodesByTaxCode, which resolves the
 * constant through valueOfCode and turns its period types into their own codes.
 */
package kd.taxc.tsate.formplugin.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 历史申报数据下载申报种类类型和期间类型关系
 */
public enum HistoryDownloadPeriodType {

    /**
     * 增值税一般纳税人
     */
    ZZSYBNSR("zzsybnsr", new TaxPeriodType[]{TaxPeriodType.MONTH, TaxPeriodType.SEASON}),
    ZDSYBS_YD("zdsybs_yd", new TaxPeriodType[]{TaxPeriodType.MONTH}),
    /**
     * 企业所得税月（季）度预缴纳税申报表
     */
    QYSDSJB("qysdsjb", new TaxPeriodType[]{TaxPeriodType.SEASON}),
    /**
     * 个人纳税工资薪金所得项目
     */
    FR0002("FR0002", new TaxPeriodType[]{TaxPeriodType.MONTH, TaxPeriodType.SEASON}),
    /**
     * 个人纳税分月分期所得项目
     */
    FR0003("FR0003", new TaxPeriodType[]{TaxPeriodType.MONTH, TaxPeriodType.SEASON}),
    /**
     * 增值税小规模纳税人
     */
    ZZSXGMNSR("zzsxgmnsr", new TaxPeriodType[]{TaxPeriodType.MONTH, TaxPeriodType.SEASON});
    private final String code;
    private final TaxPeriodType[] taxPeriodTypes;

    HistoryDownloadPeriodType(String code, TaxPeriodType[] taxPeriodTypes) {
        this.code = code;
        this.taxPeriodTypes = taxPeriodTypes;
    }

    public String getCode() {
        return code;
    }

    public TaxPeriodType[] getTaxPeriodTypes() {
        return taxPeriodTypes;
    }

    /**
     * Matching is exact and case-sensitive, so "fr0002" finds nothing while "FR0002" does; a null
     * or unknown code also finds nothing, and the result is then null.
     */
    public static HistoryDownloadPeriodType valueOfCode(String code) {
        Optional<HistoryDownloadPeriodType> op = Arrays.asList(HistoryDownloadPeriodType.values()).stream()
                .filter(item -> item.getCode().equals(code))
                .findFirst();
        return op.isPresent() ? op.get() : null;
    }

    public static List<String> getTaxPeriodTypeCodesByTaxCode(String code) {
        HistoryDownloadPeriodType historyDownloadPeriodType = HistoryDownloadPeriodType.valueOfCode(code);
        if (historyDownloadPeriodType == null) {
            // An unknown code gives an empty list instead of null, so callers can iterate without
            // a null check.
            return new ArrayList<>(0);
        }
        // Order follows the constant's array: "zzsybnsr" gives the MONTH code then the SEASON
        // code, and "qysdsjb" gives only the SEASON code.
        return Arrays.stream(historyDownloadPeriodType.getTaxPeriodTypes()).map(item -> item.getCode()).collect(Collectors.toList());
    }

}
