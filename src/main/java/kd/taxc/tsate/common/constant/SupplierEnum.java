package kd.taxc.tsate.common.constant;

/**
 * 申报通道（供应商），编码为 tsate_channel 的编码
 */
public enum SupplierEnum {
    QXY("2"),
    SZYH("3"),
    YZF("4");

    private final String code;

    SupplierEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** 按编码取通道，未知或为空时返回 null */
    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum supplier : values()) {
            if (supplier.code.equals(code)) {
                return supplier;
            }
        }
        return null;
    }
}
