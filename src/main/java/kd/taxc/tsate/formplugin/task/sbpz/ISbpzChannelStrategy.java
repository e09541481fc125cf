package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通道的申报凭证下载策略
 */
public interface ISbpzChannelStrategy {

    /** 通道是否支持凭证下载 */
    boolean checkSupport();

    /**
     * 一张已申报已缴款的申报表的凭证下载参数（可修改的列表与 Map）：orgid、nsrsbh、taxtype（税种编号）、
     * skssqq、skssqz、sbqj、channelnumber、channelid、declaretype、typeNumber、voucherType
     */
    List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain);

    /** 已下载的凭证（tsate_sbpz_admin 查询行）是否已覆盖这组下载参数 */
    boolean match(Map<String, Object> params, DynamicObject sbpz);
}
