// placeholder: owned by issue 3
package kd.taxc.tsate.common.enums;

public enum DeclareTypeEnum {
    ;

    public String getCode() {
        return name();
    }
}
