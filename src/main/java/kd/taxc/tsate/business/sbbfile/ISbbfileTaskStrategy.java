package kd.taxc.tsate.business.sbbfile;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 渠道的申报表文件下载策略
 */
public interface ISbbfileTaskStrategy {

    /** 一张申报表要下载文件时的申报记录（未保存） */
    List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier);

    /** 已保存的申报记录要发送的下载任务参数 */
    List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier);
}
