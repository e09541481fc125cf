/*
 * Creates declaration-file download records for the current calendar month and dispatches one or
 * more tasks per record. doExecute queries the declaration mains declared this month. For each
 * main it looks up the org's channel, lets a supplier-specific strategy turn the main into
 * records, and drops records already matched by a tsate_sbpz_admin row created this month. It
 * saves the remaining records before building their task parameters and sending them. Sending uses
 * the same flag-then-key routing as DirectDeclareTask.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.sbbfile.SbbfileTaskStrategyFactory;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * @Description 口径：只要有申报记录就下载申报文件
 */
public class SbbfileDownloadTask extends AbstractTsateTask {

    Log LOGGER = LogFactory.getLog(SbbfileDownloadTask.class);

    /**
     * Entity whose full field list is selected when reading the existing rows in
     * queryAlreadyDownloadRecord.
     */
    private static final String TSATESBPZ = "tsate_sbpz_admin";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info(ResManager.loadKDString("申报文件下载任务开始启动(SbwjDownloadTask)...","SbbfileDownloadTask_0","taxc-tsate-formplugin",
                new Object[0]));
        //查询当月已申报记录
        List<DynamicObject> declareMains = queryDeclaredRecord();
        LOGGER.info(ResManager.loadKDString("当月已申报数量：","SbbfileDownloadTask_1","taxc-tsate-formplugin",new Object[0])+declareMains.size());
        // With no declared mains only the completion message is logged here and the run continues.
        // The empty list produces no records, so the size check further down ends the run before
        // anything is saved.
        if (declareMains.size() == 0) {
            LOGGER.info(ResManager.loadKDString("申报文件下载任务完成","SbbfileDownloadTask_2","taxc-tsate-formplugin",new Object[0]));
        }
        
        DynamicObjectCollection sbpzs = queryAlreadyDownloadRecord();
        LOGGER.info(ResManager.loadKDString("当月已下载文件数量：","SbbfileDownloadTask_3","taxc-tsate-formplugin",new Object[0])+sbpzs.size());
        //根据申报主表生成流水
        List<DynamicObject> taskRecords = genTaskRecordByDeclareMain(declareMains);
        //根据已下载记录过滤
        List<DynamicObject> tobeCreateRecords = filterRecord(taskRecords,sbpzs);
        LOGGER.info(ResManager.loadKDString("当月需要继续下载文件数量（过滤后）：","SbbfileDownloadTask_4","taxc-tsate-formplugin",new Object[0])+tobeCreateRecords.size());

        if (tobeCreateRecords.size() == 0) {
            LOGGER.info(ResManager.loadKDString("申报文件下载任务完成","SbbfileDownloadTask_2","taxc-tsate-formplugin",new Object[0]));
            return;
        }
        // Records are saved before parameters are built and tasks are sent. genTaskParamsByRecord
        // then reads each record's org and declarechannel.
        SaveServiceHelper.save(tobeCreateRecords.toArray(new DynamicObject[0]));
        LOGGER.info(ResManager.loadKDString("创建申报监控数量：","SbbfileDownloadTask_5","taxc-tsate-formplugin",new Object[0])+tobeCreateRecords.size());
        //发送任务执行申报文件下载
        List<Map<String,Object>> taskParams = genTaskParamsByRecord(tobeCreateRecords,declareMains);
        sendTask(taskParams);
        LOGGER.info(ResManager.loadKDString("申报文件下载任务完成","SbbfileDownloadTask_2","taxc-tsate-formplugin",new Object[0]));
    }

    /**
     * The boolean from doSend is not used, so a null parameter map is skipped silently and the
     * loop goes on.
     */
    private void sendTask(List<Map<String, Object>> params){
        for (Map<String,Object> param : params){
            doSend(param);
        }
    }

    private boolean doSend(Map<String, Object> map){
        if (map == null) {
            return false;
        }

        // A missing flag or key becomes "", which matches no prefix or task key and sends the map
        // to MessageSendPlugin.
        String flagValue = map.getOrDefault("flag", "").toString();
        String keyValue  = map.getOrDefault("key", "").toString();

        // Same precedence as DirectDeclareTask: the flag prefix is tested before the key, so a
        // syn_user or syn_sh flag overrides any key.
        if (flagValue.startsWith("syn_user")) {
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "UserMessageSendPlugin",
                    "doCustomService",
                    new Object[]{map}
            );
        } else if (flagValue.startsWith("syn_sh")) {
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "ShMessageSendPlugin",
                    "doCustomService",
                    new Object[]{map}
            );
        } else if (isDirectDeclareOrRelatedTask(keyValue)) {
            // 直接申报 及相关任务
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "DirectDeclarePlugin",
                    "doCustomService",
                    new Object[]{map}
            );
        } else {
            DispatchServiceHelper.invokeBizService(
                    "taxc",
                    "tsate",
                    "MessageSendPlugin",
                    "doCustomService",
                    new Object[]{map}
            );
        }

        // The result is false only for a null map, and true once any service has been invoked.
        return true;
    }

    private boolean isDirectDeclareOrRelatedTask(String key) {
        return "directdeclare".equals(key)
                || "fastpay".equals(key)
                || "yyjk".equals(key)
                || "undo".equals(key)
                || "qzsb".equals(key);
    }

    /**
     * The month bounds come from the current date. Only mains whose status is the DECLARED code
     * are returned, and the last argument is passed as null.
     */
    public List<DynamicObject> queryDeclaredRecord() {
        List<DynamicObject> dyns = DeclarationMainFormBusniess.queryDeclareMainBySbrqAndStatus(DateUtils.getFirstDateOfMonth(new Date()),
                DateUtils.getLastDateOfMonth(new Date()), Collections.singletonList(DeclareStatusEnum.DECLARED.getCode()), null);
        return dyns;
    }

    private DynamicObjectCollection queryAlreadyDownloadRecord() {
        //tsate_sbpz_admin
        QFilter filterSkssqz = new QFilter("createtime", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("createtime", "<=", DateUtils.getLastDateOfMonth(new Date()));
        // The query returns rows created between the first and last date of this month with
        // datasource "1". filterRecord compares these rows with each new record to avoid creating
        // duplicates.
        QFilter filter = new QFilter("datasource","=","1").and(filterSkssqz);
        filter.and("name","=", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.SBBFILE));
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_sbpz_admin", MetadataUtil.getAllFieldString(TSATESBPZ), new QFilter[]{filter});
        return dyns;
    }

    private List<DynamicObject> filterRecord(List<DynamicObject> records,DynamicObjectCollection sbpzs){
        // Channel configuration is fetched once for all record orgs rather than once per record.
        List<Long> orgIds = records.stream().map(dyn -> dyn.getLong("org")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> channelConfig = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);

        List<DynamicObject> tobeCreate = new ArrayList<>(16);

        for (DynamicObject record : records){

            Long orgId = record.getLong("org");
            String declareType = record.getString("type");
            Map<String, Object> channelInfo = getChannelByOrg(orgId, declareType, channelConfig);

            // When the org has no channel for the record's type, the org's first channel is
            // accepted instead. The record is skipped only when the org has no channels at all.
            if (channelInfo == null ){
                channelInfo = getChannelByOrg(orgId, null, channelConfig);
                if(channelInfo == null){
                    LOGGER.info(orgId+ResManager.loadKDString("-跳过（通道配置为空）","SbbfileDownloadTask_6","taxc-tsate-formplugin",new Object[0])+declareType);
                    continue;
                }
            }

            // Linear scan: every kept record is compared with every existing row, so cost grows as
            // records times rows. A single match from SbpzHelper.matchSbbfileRecord is enough to
            // drop the record.
            boolean exist = false;
            for (DynamicObject item : sbpzs){

                if (SbpzHelper.matchSbbfileRecord(record, item)){
                    exist = true;
                    break;
                }

            }

            if (!exist){
                tobeCreate.add(record);
            }

        }
        return tobeCreate;
    }

    /**
     * An org missing from the configuration yields an empty channel list, and the result is null.
     * With a null declareType, the org's first channel map is returned as it stands. Otherwise
     * only channelid, channelnumber and channelname are copied from the first entry whose
     * declaretype equals the given type. Entries without declaretype are compared as "none".
     */
    private Map<String,Object> getChannelByOrg(Long orgId,String declareType,Map<Long, Map<String, Object>> channelConfig) {
        Map<String, Object> channel = new HashMap<>();
        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));

        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));

        if (declareType == null){
            return channelInfos.size()>0?channelInfos.get(0):null;
        }
        for (Map<String, Object> channelItem : channelInfos) {
            String channelDeclareType = (String) channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)) {
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }

        return null;
    }

    /**
     * 根据申报主表生成流水
     */
    private List<DynamicObject> genTaskRecordByDeclareMain(List<DynamicObject> tobeDownloads){
        List<DynamicObject> taskRecords = new ArrayList<>(10);

        // Org ids are taken through getPropertyIdFromDeclare, and the channel configuration for
        // all of them is loaded in one call.
        List<Long> orgIds = tobeDownloads.stream()
                .map(item -> DeclarationMainFormBusniess.getPropertyIdFromDeclare(item, "org"))
                .collect(Collectors.toList());
        //通道配置
        Map<Long, Map<String, Object>> channelConfigs = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);

        //生成申报流水
        for (DynamicObject declaremain : tobeDownloads){
            //获取申报主表对应通道配置信息
            Map<String, Object> map = getChannelByDeclareMain(declaremain, channelConfigs);
            // A main whose org has no channel for its declare type yields no records. Unlike
            // filterRecord, there is no fallback to the org's first channel here.
            if (map == null){
                LOGGER.info(ResManager.loadKDString("通道未配置，不生成对应任务：","SbbfileDownloadTask_7","taxc-tsate-formplugin",new Object[0]) + declaremain.toString());
                continue;
            }
            // The channel number is mapped to a SupplierEnum by code, and that supplier picks the
            // strategy. One main may produce several records, hence addAll.
            String channelCode = (String) map.get("channelnumber");
            SupplierEnum supplier = SupplierEnum.valueOfCode(channelCode);

            List<DynamicObject> records = SbbfileTaskStrategyFactory.get(supplier).genTaskRecordByDeclaremain(declaremain, supplier);
            taskRecords.addAll(records);
        }

        return taskRecords;
    }

    /**
     *
     * @param records 流水
     * @param tobeDownloads 申报记录
     * @return 发送任务参数
     */
    private List<Map<String,Object>> genTaskParamsByRecord(List<DynamicObject> records,List<DynamicObject> tobeDownloads){
        List<Map<String, Object>> taskParams = new ArrayList<>();

        // Tax numbers are keyed by org. If two mains share an org, the later main's nsrsbh
        // replaces the earlier one, and a record whose org is not in the map gets null.
        Map<Long, String> nsrsbhMap = new HashMap<>(8);
        for (DynamicObject declaremainDyn : tobeDownloads){
            nsrsbhMap.put(DeclarationMainFormBusniess.getPropertyIdFromDeclare(declaremainDyn,"org"),
                    declaremainDyn.getString("nsrsbh"));
        }

        for (DynamicObject recordDyn : records) {

            String nsrsbh = nsrsbhMap.get(recordDyn.getLong("org"));

            // The supplier is recovered from the record's declarechannel id, not from the channel
            // number used when the record was generated. Each record may expand into several
            // parameter maps.
            SupplierEnum supplier = SupplierEnum.valueOfId(recordDyn.getLong("declarechannel"));

            List<Map<String, Object>> params = SbbfileTaskStrategyFactory.get(supplier).genTaskParamsByRecord(recordDyn, nsrsbh, supplier);
            taskParams.addAll(params);

        }

        return taskParams;
    }

    /**
     * 获取企业的申报通道
     */
    private Map<String,Object> getChannelByDeclareMain(DynamicObject declaremainRecord, Map<Long, Map<String, Object>> channelConfig) {
        // The declare type comes from getDeclareTypeByModel3. The result is a new map holding only
        // the id, number and name of the first channel whose declaretype equals that type, or null
        // when none does.
        Map<String, Object> channel = new HashMap<>();
        Long orgId = DeclarationMainFormBusniess.getPropertyIdFromDeclare(declaremainRecord, "org");

        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declaremainRecord);

        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));

        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));
        for (Map<String, Object> channelItem : channelInfos) {
            String channelDeclareType = (String) channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)) {
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }

        return null;

    }

}
