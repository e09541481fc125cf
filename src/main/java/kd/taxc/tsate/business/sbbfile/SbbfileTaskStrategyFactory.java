/*
 * Chooses the strategy a caller uses to build declaration-file download records and task
 * parameters for a channel. Only ZWY and QXY map to the one shared download strategy; every other
 * value, null included, gets the do-nothing strategy.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 按渠道取申报表文件下载策略：电子税务局直连与企享云下载申报表文件，其他渠道（含未知）什么也不生成，从不返回 null
 */
public class SbbfileTaskStrategyFactory {

    private static final ISbbfileTaskStrategy DOWNLOAD = new DownloadSbbfileTaskStrategy();

    /**
     * Hands back a new, empty, mutable list on every call, so anything a caller adds never shows
     * up in later calls.
     */
    private static final ISbbfileTaskStrategy NONE = new ISbbfileTaskStrategy() {
        @Override
        public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier) {
            return new ArrayList<>();
        }

        @Override
        public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
            return new ArrayList<>();
        }
    };

    public static ISbbfileTaskStrategy get(SupplierEnum supplier) {
        return supplier == SupplierEnum.ZWY || supplier == SupplierEnum.QXY ? DOWNLOAD : NONE;
    }
}
