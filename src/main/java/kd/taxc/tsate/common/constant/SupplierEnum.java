/*
 * Enumerates declaration channels, each with a text code and a numeric id of the same value, and
 * finds a channel by either one.
 */
package kd.taxc.tsate.common.constant;

/**
 * 申报渠道（供应商）：编码为 tsate_channel 的编号，id 为其预置数据的主键
 */
public enum SupplierEnum {
    /**
     * Codes run from 1 to 5 and then 8, so looking up "6" or 7L returns null.
     */
    ZWY("1", 1L),
    QXY("2", 2L),
    SZYH("3", 3L),
    YZF("4", 4L),
    GXSJ("5", 5L),
    CLOUDCC("8", 8L);

    private final String code;
    private final Long id;

    SupplierEnum(String code, Long id) {
        this.code = code;
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public Long getId() {
        return id;
    }

    /** 按通道编号取渠道，未知或为空时返回 null */
    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum supplier : values()) {
            // Comparing from the constant's side means a null argument fails every equals and
            // falls through to null.
            if (supplier.code.equals(code)) {
                return supplier;
            }
        }
        return null;
    }

    /** 按通道主键取渠道，未知或为空时返回 null */
    public static SupplierEnum valueOfId(Long id) {
        for (SupplierEnum supplier : values()) {
            if (supplier.id.equals(id)) {
                return supplier;
            }
        }
        return null;
    }
}
