/*
 * Declaration status values, each stored as a lowercase text code, with a lookup from that code.
 */
package kd.taxc.tsate.common.enums;

/**
 * 申报表（tcvat_nsrxx）的申报状态
 */
public enum DeclareStatusEnum {
    DECLARING("declaring"),
    DECLARED("declared"),
    DECLAREFAILED("declarefailed");

    private final String code;

    DeclareStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 按编码取状态，未知或为空时返回 null */
    public static DeclareStatusEnum valueOfCode(String code) {
        for (DeclareStatusEnum status : values()) {
            // The match is exact and case-sensitive, so "DECLARED" returns null.
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
