/*
 * Strategy for the declaration-file download task. From one declaration main record it builds one
 * unsaved execute-record of type SBBFILE, marked as processing, through
 * TsateDeclareRecordBusiness.newObject. From a record it then builds the single parameter map for
 * the download task. That map carries dates formatted as text, plus the voucher name and voucher
 * type looked up for the sbbfile key.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 每张申报表一条执行中的申报表文件下载记录、一条下载任务
 */
public class DownloadSbbfileTaskStrategy implements ISbbfileTaskStrategy {

    /**
     * Stored under the key entry, and also used as the map key for the voucher name and as the
     * lookup key for the voucher type.
     */
    private static final String KEY = "sbbfile";

    @Override
    public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("orgid", DeclarationMainFormBusniess.getPropertyIdFromDeclare(declaremain, "org"));
        params.put("createtime", new Date());
        // No creator is set on these records.
        params.put("creatorid", null);
        params.put("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
        params.put("skssqq", declaremain.getDate("skssqq"));
        params.put("skssqz", declaremain.getDate("skssqz"));
        // The declaration period is one month after the end of the tax period, so a period ending
        // in March gives an April declaration period.
        params.put("sbqj", DateUtils.addMonth(declaremain.getDate("skssqz"), 1));
        params.put("channelnumber", supplier.getCode());
        // channelid comes from the enum's id, so the record's declarechannel holds that constant's
        // id.
        params.put("channelid", supplier.getId());
        params.put("executetype", ExecuteTypeEnums.SBBFILE.getExecuteType());
        params.put("tasktypeid", ExecuteTypeEnums.SBBFILE.getId());
        params.put("declaretype", DeclarationMainFormBusniess.getDeclareTypeByModel3(declaremain));
        params.put("sbbid", declaremain.getString("id"));
        List<DynamicObject> records = new ArrayList<>(1);
        // The record is returned unsaved, already carrying a bill number from newObject.
        records.add(TsateDeclareRecordBusiness.newObject(params));
        return records;
    }

    @Override
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("recordid", record.getLong("id"));
        map.put("nsrsbh", nsrsbh);
        map.put("org", record.getLong("org"));
        // Dates are sent as text through DateUtils.format.
        map.put("skssqq", DateUtils.format(record.getDate("skssqq")));
        map.put("skssqz", DateUtils.format(record.getDate("skssqz")));
        map.put("sbqj", DateUtils.format(record.getDate("sbqj")));
        map.put("supplier", supplier.getCode());
        map.put("declareTypeNumber", record.getString("type"));
        map.put("key", KEY);
        map.put(KEY, SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.SBBFILE));
        // The voucher type is looked up by supplier code together with the sbbfile key.
        map.put("voucherType", VoucherTypeEnum.getVoucherType(supplier.getCode(), KEY));
        map.put("msgsource", "schtask");
        List<Map<String, Object>> list = new ArrayList<>(1);
        list.add(map);
        return list;
    }
}
