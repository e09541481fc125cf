/*
 * Execution states of a declaration record, stored as the codes "1", "2" and "3".
 */
package kd.taxc.tsate.common.enums;

/**
 * 申报记录（tsate_declare_record）的执行状态
 */
public enum ExecuteStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String code;

    ExecuteStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
