/*
 * Works out which voucher type to request for a channel and a task key.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 凭证类型：支持凭证下载的通道（电子税务局直连、企享云）按任务键下载的凭证种类
 */
public enum VoucherTypeEnum {
    WSZM("wspz"),
    KKJT("kkjt"),
    SBJT("sbjt"),
    SBBFILE("sbbfile");

    private final String key;

    VoucherTypeEnum(String key) {
        this.key = key;
    }

    /**
     * @param channelNumber 通道编号
     * @param key 任务键（小写的任务类型编号）
     * @return 凭证类型编码；通道不下载凭证或任务键未知时为 null
     */
    public static String getVoucherType(String channelNumber, String key) {
        // Returns the constant name, not the key. For example, channel "1" with key "wspz" gives
        // "WSZM", and any channel other than "1" or "2" gives null.
        if (!SupplierEnum.ZWY.getCode().equals(channelNumber) && !SupplierEnum.QXY.getCode().equals(channelNumber)) {
            return null;
        }
        for (VoucherTypeEnum type : values()) {
            if (type.key.equals(key)) {
                return type.name();
            }
        }
        return null;
    }
}
