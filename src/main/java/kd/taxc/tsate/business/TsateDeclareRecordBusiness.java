/*
 * Creates and queries declaration task records. newObject builds an unsaved record from a
 * parameter map and assigns its bill number. save fills that map from its arguments, calls
 * newObject and then persists the result. The query methods select records by declaration id
 * (sbbid, compared as text), execute status and task type. getRecordBySbbid first maps a
 * declaration status to an execute status and then fetches the newest direct-declaration record.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * 申报记录（报税任务监控 tsate_declare_record）
 */
public class TsateDeclareRecordBusiness {

    private static final String RECORD = "tsate_declare_record";

    /**
     * 新建并保存一条申报记录
     */
    public static DynamicObject save(Long orgId, Date createTime, String creatorId, ExecuteStatusEnum executeStatus, Date sbqj,
                                     String channelNumber, Long channelId, String executeType, Long taskTypeId) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("orgid", orgId);
        params.put("createtime", createTime);
        params.put("creatorid", creatorId);
        // The enum's code is stored, which is the same value the query methods compare
        // executestatus with.
        params.put("executestatus", executeStatus.getCode());
        params.put("sbqj", sbqj);
        params.put("channelnumber", channelNumber);
        params.put("channelid", channelId);
        params.put("executetype", executeType);
        params.put("tasktypeid", taskTypeId);
        // Only the keys set above reach newObject, so skssqq, skssqz, declaretype, taxtype and
        // sbbid stay unset on records made through save.
        DynamicObject record = newObject(params);
        // The record is persisted here, while newObject alone only builds it.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * 按参数新建一条未保存的申报记录，单据编号按编码规则取好、单据状态为已审核。
     * 参数：orgid、createtime、creatorid、executestatus、sbqj、skssqq、skssqz、channelnumber、channelid、
     * executetype、tasktypeid、declaretype（申报表类型编码）、taxtype（税种 id）、sbbid
     */
    public static DynamicObject newObject(Map<String, Object> params) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("org", params.get("orgid"));
        record.set("createtime", params.get("createtime"));
        record.set("creator", params.get("creatorid"));
        record.set("executestatus", params.get("executestatus"));
        record.set("billstatus", "C");
        record.set("sbqj", params.get("sbqj"));
        record.set("skssqq", params.get("skssqq"));
        record.set("skssqz", params.get("skssqz"));
        // channel takes the channel number and declarechannel takes the channel id.
        record.set("channel", params.get("channelnumber"));
        record.set("declarechannel", params.get("channelid"));
        record.set("executetype", params.get("executetype"));
        record.set("tasktype", params.get("tasktypeid"));
        record.set("type", params.get("declaretype"));
        record.set("taxtype", params.get("taxtype"));
        record.set("sbbid", params.get("sbbid"));
        // The number is requested last, after every field is set, and the filled record is passed
        // to the code-rule service.
        record.set("billno", ServiceFactory.getService(ICodeRuleService.class).getNumber(RECORD, record, null));
        return record;
    }

    /**
     * 记录的图片：渠道回传并挂在记录上的附件（bos_attachment）的文件地址
     */
    public static List<String> getPic(DynamicObject record) {
        // Attachments are matched when their bill type equals this entity and their internal id
        // equals the record id as text.
        QFilter filter = new QFilter("fbilltype", "=", RECORD).and("finterid", "=", record.getString("id"));
        return QueryServiceHelper.query("bos_attachment", "ffileid", new QFilter[]{filter}).stream()
                .map(row -> row.getString("ffileid")).collect(Collectors.toList());
    }

    /**
     * 申报表的某种任务在某执行状态下的记录，创建时间倒序
     */
    public static DynamicObjectCollection queryBySbbIdExecuteStatusDescByCreateTime(String sbbId, ExecuteStatusEnum status, ExecuteTypeEnums type) {
        QFilter filter = new QFilter("sbbid", "=", sbbId).and("executestatus", "=", status.getCode()).and("tasktype", "=", type.getId());
        // Loads every header field that MetadataUtil lists. Newest first means index 0 is the
        // latest record.
        return QueryServiceHelper.query(RECORD, MetadataUtil.getAllFieldString(RECORD), new QFilter[]{filter}, "createtime desc");
    }

    /**
     * 执行中的这些类型的任务：给了申报表时为这些申报表的；没给时为已超时的，即创建于 beforeTimeout 分钟前到 timeout 分钟前之间
     * （太早的不再刷新）
     */
    public static DynamicObjectCollection queryAllRunningRecordByTimeOrSbbid(long timeout, long beforeTimeout, List<ExecuteTypeEnums> types, List<Long> sbbIds) {
        List<Long> typeIds = types.stream().map(ExecuteTypeEnums::getId).collect(Collectors.toList());
        QFilter running = new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()).and("tasktype", "in", typeIds);
        QFilter picked;
        // A non-empty sbbIds list takes precedence and the time window is ignored. The ids become
        // strings so they can be compared with sbbid.
        if (sbbIds != null && !sbbIds.isEmpty()) {
            picked = new QFilter("sbbid", "in", sbbIds.stream().map(String::valueOf).collect(Collectors.toList()));
        } else {
            // For a timeout of 10 and a beforeTimeout of 60, the window is records created between
            // 60 and 10 minutes ago. If beforeTimeout is smaller than timeout, the window is
            // empty.
            long now = System.currentTimeMillis();
            picked = new QFilter("createtime", "<=", new Date(now - timeout * 60000L))
                    .and("createtime", ">=", new Date(now - beforeTimeout * 60000L));
        }
        return QueryServiceHelper.query(RECORD, MetadataUtil.getAllFieldString(RECORD), new QFilter[]{running, picked});
    }

    /**
     * 申报表最新的一条直连申报记录，其执行状态与申报状态相应；没有时返回 null
     */
    public static DynamicObject getRecordBySbbid(Long sbbid, DeclareStatusEnum declareStatus) {
        ExecuteStatusEnum executeStatus = getExecuteStatusByDeclareStatus(declareStatus);
        // A status with no mapping returns null without running a query.
        if (executeStatus == null) {
            return null;
        }
        DynamicObjectCollection records = queryBySbbIdExecuteStatusDescByCreateTime(String.valueOf(sbbid), executeStatus, ExecuteTypeEnums.ZLSB);
        // The query returns plain rows, so the newest row's id is used to load the full record.
        return records.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(records.get(0).get("id"), RECORD);
    }

    /** 这些申报表的某种任务的记录 */
    public static DynamicObject[] loadBySbbIdsAndExecuteType(List<String> sbbIds, ExecuteTypeEnums type) {
        // A null sbbIds throws a NullPointerException while the list is being copied.
        QFilter filter = new QFilter("sbbid", "in", new ArrayList<>(sbbIds)).and("tasktype", "=", type.getId());
        return BusinessDataServiceHelper.load(RECORD, MetadataUtil.getAllFieldString(RECORD), new QFilter[]{filter});
    }

    /**
     * 申报状态对应的申报记录执行状态：申报中为执行中，已申报为成功，申报失败为失败，其余为 null
     */
    public static ExecuteStatusEnum getExecuteStatusByDeclareStatus(DeclareStatusEnum declareStatus) {
        if (declareStatus == null) {
            return null;
        }
        switch (declareStatus) {
            case DECLARING:
                return ExecuteStatusEnum.PROCESSING;
            case DECLARED:
                return ExecuteStatusEnum.SUCCESS;
            case DECLAREFAILED:
                return ExecuteStatusEnum.FAIL;
            default:
                return null;
        }
    }
}
