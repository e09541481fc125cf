/*
 * Tax period lengths, stored as "month" or "season". DateUtils.getPeriodDate uses them to split a
 * date range into periods.
 */
package kd.taxc.tsate.common.enums;

/**
 * 纳税期限类型
 */
public enum TaxPeriodType {
    MONTH("month"),
    SEASON("season");

    private final String code;

    TaxPeriodType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 按编码取期限类型，未知或为空时返回 null */
    public static TaxPeriodType valueCode(String code) {
        for (TaxPeriodType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
