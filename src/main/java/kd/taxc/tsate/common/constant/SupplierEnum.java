// placeholder: owned by issue 3
package kd.taxc.tsate.common.constant;

public enum SupplierEnum {
    ZWY("1"), QXY("2"), SZYH("3"), YZF("4"), GXSJ("5"), CLOUDCC("8");

    private final String code;

    SupplierEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static SupplierEnum valueOfCode(String code) {
        for (SupplierEnum s : values()) {
            if (s.code.equals(code)) {
                return s;
            }
        }
        return null;
    }
}
