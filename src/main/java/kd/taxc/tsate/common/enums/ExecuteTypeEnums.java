/*
 * Enumerates task types with their execute-type code and numeric id. The code in lowercase serves
 * as the message key.
 */
package kd.taxc.tsate.common.enums;

/**
 * 任务类型：执行类型为 tsate_tasktype 的编号，id 为其预置数据的主键，消息键为执行类型的小写
 */
public enum ExecuteTypeEnums {
    ZLSB("ZLSB", 1L),
    ZLJK("ZLJK", 2L),
    YYJK("YYJK", 3L),
    TBYH("TBYH", 4L),
    LSXZ("LSXZ", 5L),
    QCXZ("QCXZ", 6L),
    WSPZ("WSPZ", 7L),
    SFZHDXX("SFZHDXX", 8L),
    SBSXXZ("SBSXXZ", 9L),
    KKJT("KKJT", 10L),
    SBJT("SBJT", 11L),
    SBBFILE("SBBFILE", 12L);

    private final String executeType;
    private final Long id;

    ExecuteTypeEnums(String executeType, Long id) {
        this.executeType = executeType;
        this.id = id;
    }

    public String getExecuteType() {
        return executeType;
    }

    public Long getId() {
        return id;
    }

    /** 发送消息时的任务键 */
    public String getKey() {
        // For example, SBBFILE gives "sbbfile", which is also a key that VoucherTypeEnum
        // recognises.
        return executeType.toLowerCase();
    }

    /** 按任务类型主键取，未知时返回 null */
    public static ExecuteTypeEnums valuesOfId(long id) {
        for (ExecuteTypeEnums type : values()) {
            // The Long field is unboxed and compared with the primitive argument, so the match is
            // by value. Ids run from 1 to 12.
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /** 执行类型对应的任务键，未知时返回 null */
    public static String getKeyByExecuteType(String executeType) {
        for (ExecuteTypeEnums type : values()) {
            // A null argument matches nothing and yields null.
            if (type.executeType.equals(executeType)) {
                return type.getKey();
            }
        }
        return null;
    }
}
