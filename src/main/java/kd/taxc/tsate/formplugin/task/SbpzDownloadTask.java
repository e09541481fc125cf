/*
 * Finds this month's declarations that are both declared and paid, and drops any whose online
 * voucher (WSPZ) is already among this month's vouchers. For each remaining download request it
 * creates a processing declare record, saves them all in one batch, and dispatches one message per
 * request. doExecute runs the steps in a fixed order: queryPaidRecord, queryAlreadyDownloadRecord,
 * filterNeedDownload, saveDeclareRecordBatch, sendTask. A channel strategy builds the parameter
 * maps for each declaration and decides whether an existing voucher already covers them.
 * saveDeclareRecordBatch writes each record's bill number into its parameter map, and sendTask
 * reads it back, so the save must come before the send.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.task.sbpz.ISbpzChannelStrategy;
import kd.taxc.tsate.formplugin.task.sbpz.SbpzChannelStrategyAnnotationBaseFactory;

/**
 * 申报凭证下载 定时任务
 */
public class SbpzDownloadTask extends AbstractTsateTask {

    Log LOGGER = LogFactory.getLog(SbpzDownloadTask.class);
    /**
     * Voucher entity; its rows created this month are read to find the downloads that are already
     * done.
     */
    private static final String TSATESBPZ = "tsate_sbpz_admin";
    /**
     * Task type entity; its WSPZ row supplies the tasktypeid shared by every record this task
     * creates.
     */
    private static final String TSATETASKTYPE = "tsate_tasktype";
    /**
     * Tax category entity, used to turn the tax type numbers in the parameter maps into ids.
     */
    private static final String BDTAXTYPE = "bd_taxcategory";

    /**
     * The steps depend on each other: the filter needs both queries, the send needs the saved
     * records, and an empty filtered list ends the run before any record is created.
     */
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("申报凭证下载任务开始启动(SbpzDownloadTask)...");

        // 1. 查询当月月申报
        List<DynamicObject> declareMains = queryPaidRecord();
        LOGGER.info("当月申报已缴款数量："+declareMains.size());
        if (declareMains.isEmpty()) {
            LOGGER.info("申报凭证下载任务完成");
        }

        // 2. 查询申报对应凭证
        DynamicObjectCollection sbpzs = queryAlreadyDownloadRecord();
        LOGGER.info("当月已下载凭证数量："+sbpzs.size());

        // 3. 过滤掉已经有凭证的申报
        List<Map<String,Object>> tobeDownloads = filterNeedDownload(declareMains, sbpzs);
        LOGGER.info("当月需要继续下载凭证数量（过滤后）："+tobeDownloads.size());
        if (tobeDownloads.isEmpty()) {
            LOGGER.info("申报凭证下载任务完成");
            return;
        }

        // 4.生成申报记录 状态处理中
        Map<String, DynamicObject> declareRecordsMap = saveDeclareRecordBatch(tobeDownloads);
        LOGGER.info("创建申报监控数量："+declareRecordsMap.size());

        // 5.发送任务
        sendTask(declareRecordsMap,tobeDownloads);

        LOGGER.info("申报凭证下载任务完成");
    }

    /**
     * 发送入队列
     */
    private void sendTask(Map<String, DynamicObject> declareRecordsMap, List<Map<String, Object>> tobeDownloads) {
        // Each map carries the declarerecordbillno written by saveDeclareRecordBatch, which is the
        // only link back to its saved record and that record's id.
        for (Map<String, Object> tobeDownload : tobeDownloads) {
            String recordBillno =(String) tobeDownload.get("declarerecordbillno");
            DynamicObject recordDyn = declareRecordsMap.get(recordBillno);
            Long recordId = recordDyn.getLong("id");
            // Builds the queue message from the record id and the channel-generated download
            // parameters.
            Map<String, Object> map = getSbpzParams(recordId,tobeDownload);
            doSend(map);
        }
    }

    /**
     * 真正的入队列
     */
    private boolean doSend(Map<String, Object> map) {

        //任务参数为null
        if (map == null) {
            return false;
        }

        // A missing key reads as an empty string, so no prefix or key test matches. Maps built by
        // getSbpzParams have no flag and key "wspz", so this task's messages always go to
        // MessageSendPlugin.
        String flagValue = map.getOrDefault("flag", "").toString();
        String keyValue = map.getOrDefault("key", "").toString();

        // The flag prefix is tested before the key, so a syn_user or syn_sh flag wins over a
        // direct-declare key.
        if (flagValue.startsWith("syn_user")) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{map});
        } else if (flagValue.startsWith("syn_sh")) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{map});
        } else if (isDirectDeclareOrRelatedTask(keyValue)) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{map});
        } else {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{map});
        }

        return true;
    }

    /**
     * 判断是否为直接申报及相关任务
     */
    private boolean isDirectDeclareOrRelatedTask(String key) {
        // Exact, case-sensitive match against five keys; null or any other value gives false.
        return ("directdeclare".equals(key)
                || "fastpay".equals(key)
                || "yyjk".equals(key)
                || "undo".equals(key)
                || "qzsb".equals(key));
    }


    /**
     * 查询当月申报状态为已申报、业务状态为已缴款的申报单据
     */
    public List<DynamicObject> queryPaidRecord() {
        // 申报日期当月
        // 申报状态已缴款
        List<DynamicObject> dynamicObjects = DeclarationMainFormBusniess.queryDeclareMainBySbrqAndStatus(DateUtils.getFirstDateOfMonth(new Date()), DateUtils.getLastDateOfMonth(new Date()), Collections.singletonList("declared"), Collections.singletonList("paid"));
        // The range runs from the first to the last date of the month containing now, limited to
        // declare status "declared" and business status "paid".
        return dynamicObjects;
    }

    /**
     * 查询当月已下载凭证
     */
    private DynamicObjectCollection queryAlreadyDownloadRecord() {
        // 创建日期当月
        QFilter filterSkssqz = new QFilter("createtime", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("createtime", "<=", DateUtils.getLastDateOfMonth(new Date()));
        // Keeps vouchers whose datasource is "1" and whose createtime falls in the current month.
        QFilter filter = new QFilter("datasource", "=", "1").and(filterSkssqz);

        // 仅网申凭证
        String fields = MetadataUtil.getAllFieldString(TSATESBPZ) + ",taxtype.number,declaretype.number";
        filter.and("name", "=", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.WSPZ));
        DynamicObjectCollection dyns = QueryServiceHelper.query(TSATESBPZ, fields, new QFilter[] {filter});
        return dyns;
    }

    /**
     * 过滤掉已经有凭证的申报
     */
    private List<Map<String,Object>> filterNeedDownload(List<DynamicObject> declaremains, DynamicObjectCollection sbpzs) {
        // Collects the download parameter maps that survive filtering, across all declarations.
        List<Map<String,Object>> list = new ArrayList<>(8);

        // 查询组织对应的通道
        List<Long> orgIds = declaremains.stream().map(dyn -> DeclarationMainFormBusniess.getPropertyIdFromDeclare(dyn, "org")).collect(Collectors.toList());
        // Channel config for every org is fetched in one call before the loop, and each
        // declaration is then looked up in that map.
        Map<Long, Map<String, Object>> channelConfig = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds,true,true,true);

        for (DynamicObject declareMain : declaremains) {
            Long orgId = DeclarationMainFormBusniess.getPropertyIdFromDeclare(declareMain, "org");
            // Null here means the org has no channel configured for this declaration's declare
            // type.
            Map<String, Object> channelInfo = getChannelByDeclareMain(declareMain, channelConfig);
            if (channelInfo == null) {
                LOGGER.info(orgId+"-跳过（通道配置为空）");
                continue;
            }
            Long channelId = (Long) channelInfo.get("channelid");
            String channelNumber = (String) channelInfo.get("channelnumber");

            // 通道不支持凭证下载时跳过
            ISbpzChannelStrategy strategy = SbpzChannelStrategyAnnotationBaseFactory.getStrategy(channelId, channelNumber);
            if(!strategy.checkSupport()){
                LOGGER.info(orgId+"-跳过（通道不支持）");
                continue;
            }

            // 获取下载参数
            List<Map<String, Object>> listParams = strategy.genDownloadSbpzParams(declareMain);
            LOGGER.info(orgId+"-生成参数："+listParams.size());

            // 过滤出已经下载的参数
            for (DynamicObject sbpz : sbpzs) {
                // A fresh iterator is needed for each voucher. Removing through it avoids
                // ConcurrentModificationException, and any map that matches any voucher is
                // dropped. For example, 3 maps and one voucher matching the second leave 2.
                Iterator<Map<String, Object>> it = listParams.iterator();
                while (it.hasNext()) {
                    Map params = it.next();
                    if (strategy.match(params, sbpz)) {
                        LOGGER.info(orgId+"-跳过（凭证已下载）");
                        it.remove();
                    }
                }
            }

            list.addAll(listParams);
        }

        return list;
    }

    /**
     * Renames fields for the receiving plugin: orgid becomes org, channelnumber becomes supplier,
     * declaretype becomes declareTypeNumber. Under key "wspz" it stores the voucher name for the
     * WSPZ execute type.
     */
    private Map getSbpzParams(Long recordId, Map<String, Object> info){
        Map<String, Object> map = new HashMap<>();

        map.put("recordid", recordId);
        map.put("nsrsbh", info.get("nsrsbh"));
        map.put("org", info.get("orgid"));
        map.put("skssqq", info.get("skssqq"));
        map.put("skssqz", info.get("skssqz"));
        map.put("supplier", info.get("channelnumber"));

        map.put("declareTypeNumber", info.get("declaretype"));
        map.put("sbqj", info.get("sbqj"));
        map.put("typeNumber", info.get("typeNumber"));

        String executeType = "WSPZ";
        String key = "wspz";
        map.put("key", key);
        map.put(key, SbpzHelper.getPznameByExecuteType(executeType));
        map.put("taxtype", info.get("taxtype"));
        map.put("msgsource", "schtask");
        map.put("voucherType", info.get("voucherType"));
        return map;
    }

    /**
     * 生成申报记录
     */
    private Map<String, DynamicObject> saveDeclareRecordBatch(List<Map<String, Object>> infos) {
        // 构造税种编码和id的Map
        List<String> taxtypeCodes = infos.stream().map(item -> (String) item.get("taxtype")).collect(Collectors.toList());
        QFilter taxtypeQuery = new QFilter("number","in",taxtypeCodes);
        DynamicObjectCollection taxtypes = QueryServiceHelper.query(BDTAXTYPE, "id,number,name", new QFilter[]{taxtypeQuery});
        // Collectors.toMap throws IllegalStateException if the query returns two rows with the
        // same number.
        Map<String, Long> taxtypeNumberToIds = taxtypes.stream().collect(Collectors.toMap(item -> item.getString("number"), item -> item.getLong("id")));

        Map<String,DynamicObject>  map = new HashMap<>(8);

        // 构造任务类型
        QFilter filter = new QFilter("number", "=", "WSPZ");
        // Read once for the whole batch; every record gets this row's id as its task type.
        DynamicObject dyn = QueryServiceHelper.queryOne(TSATETASKTYPE, MetadataUtil.getAllFieldString(TSATETASKTYPE), new QFilter[] {filter});

        // Builds one record per request, all with status PROCESSING and execute type WSPZ.
        for (Map<String, Object> info : infos) {
            Long orgid = (Long) info.get("orgid");
            Date createTime = new Date();
            ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
            Date skssqq = (Date) info.get("skssqq");
            Date skssqz = (Date) info.get("skssqz");
            Date sbqj = (Date) info.get("sbqj");
            String channel = (String) info.get("channelnumber");
            Long declarechannel = (Long) info.get("channelid");
            String executetype = "WSPZ";
            Long tasktype = dyn.getLong("id");
            String declaretype = (String) info.get("declaretype");
            String taxtype = (String) info.get("taxtype");
            Map<String, Object> objParams = new HashMap<>(16);
            objParams.put("orgid", orgid);
            objParams.put("createtime", createTime);
            objParams.put("creatorid", null);
            objParams.put("executestatus", executestatus.getCode());
            objParams.put("sbqj", sbqj);
            objParams.put("skssqq", skssqq);
            objParams.put("skssqz", skssqz);
            objParams.put("channelnumber", channel);
            objParams.put("channelid", declarechannel);
            objParams.put("executetype", executetype);
            objParams.put("tasktypeid", tasktype);
            objParams.put("declaretype", declaretype);
            // A tax type number with no matching category is stored as id 0.
            objParams.put("taxtype", taxtypeNumberToIds.getOrDefault(taxtype, 0L));
            DynamicObject recordDyn = TsateDeclareRecordBusiness.newObject(objParams);
            // The bill number keys the returned map and is written back into the request, which
            // lets sendTask pair request with record.
            String billno = recordDyn.getString("billno");
            // 记录单号，发送时用来查找申报记录
            info.put("declarerecordbillno", billno);
            map.put(billno,recordDyn);
        }

        // All records are saved in a single call after the loop. sendTask then reads each record's
        // id from these same objects.
        SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
        return map;
    }

    /**
     * 根据申报单据获取申报的通道
     */
    private Map<String, Object> getChannelByDeclareMain(DynamicObject declaremainRecord, Map<Long, Map<String, Object>> channelConfig) {
        // Returns the first channel in the org's channelinfos whose declaretype equals the
        // declaration's declare type, or null if none does.
        Map<String, Object> channel = new HashMap<>();

        Long orgId = DeclarationMainFormBusniess.getPropertyIdFromDeclare(declaremainRecord, "org");
        String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declaremainRecord);
        // An org missing from the config, or one with no channelinfos, falls through to an empty
        // list and so to null.
        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgInfos.getOrDefault("channelinfos",
                new ArrayList<>(0));
        for (Map<String, Object> channelItem : channelInfos) {
            // A channel without a declaretype is compared as "none".
            String channelDeclareType = (String) channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)){
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));

                return channel;
            }
        }

        return null;
    }


}
