/*
 * Names the channels that can sync cancelled-declaration status, which here is the single ZWY
 * constant.
 */
package kd.taxc.tsate.business.declare;

import java.util.EnumSet;
import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 同步作废（撤销）申报状态的服务：只有电子税务局直连支持刷新申报状态。
 */
public class SyncCancelStatusServiceImpl {

    /** 支持同步申报状态的通道 */
    public Set<SupplierEnum> getSupportSuppliers() {
        return EnumSet.of(SupplierEnum.ZWY);
    }
}
