/*
 * Queues one filing-item download (key "sbsxxz") for each organisation that has a channel numbered
 * "6". The candidate orgs are the current user's permitted orgs for a permission item, or all orgs
 * otherwise. getAvailableOrgs keeps the orgs with such a channel. batchJob reloads channel config
 * for them, saves a processing declare record per org, and sends a message whose recordid points
 * at that record.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 申报事项下载 定时任务
 */
public class SbsxDownloadTask extends AbstractTsateTask {
    /**
     * Shared by all instances.
     */
    private static Log logger = LogFactory.getLog(SbsxDownloadTask.class);

    /**
     * Task type number, used both to look up the task type row and as the execute type of each
     * record.
     */
    private static final String TASKTYPE_SBSXXZ = "SBSXXZ";
    /**
     * Permission item passed to the org permission check in buildOrgs.
     */
    private static final String SBSX_DOWNLOAD_PER = "28T/ALUDR3RZ";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //1.获取可用组织
        List<Long> list = getAvailableOrgs();
        //2:批量下载
        batchJob(list);
    }

    /**
     * 获取配置了编号为6的通道的组织
     */
    private List<Long> getAvailableOrgs() {
        List<Long> availableOrgIds = new ArrayList<>();
        List<Long> ids = buildOrgs();
        // 查询组织配置
        Map<Long, Map<String, Object>> channelInfos = TsateChannelBusiness.getDeclareConfigByOrgId(ids, true, true,true);

        for (Long orgid : ids) {
            Map<String, Object> orgChannelInfo = channelInfos.get(orgid);
            if (orgChannelInfo != null) {
                // computeIfAbsent puts an empty list into the config map when channelinfos is
                // missing, and that empty list then skips the org.
                List<Map<String, Object>> channelList = (List<Map<String, Object>>) orgChannelInfo.computeIfAbsent("channelinfos", key -> new ArrayList<>());
                // 有无通道，无可用通道则跳过
                if (channelList.size() >= 1) {
                    for (Map<String, Object> channel : channelList) {
                        String channelNumber = (String) channel.get("channelnumber");
                        // Exact string match on "6". The break adds an org only once even if
                        // several of its channels are numbered "6".
                        if ("6".equals(channelNumber)) {
                            availableOrgIds.add(orgid);
                            break;
                        }
                    }
                }
            }
        }
        return availableOrgIds;
    }

    /**
     * 批量下载
     */
    private int batchJob(List<Long> orgIdList) {

        // 查询组织配置
        Map<Long, Map<String, Object>> maps = TsateChannelBusiness.getDeclareConfigByOrgId(orgIdList, true, true,true);
        int count = 0;
        for (Map<String, Object> org : maps.values()) {
            List<Map<String, Object>> channelConfigs = (List<Map<String, Object>>) org.computeIfAbsent("channelinfos", key -> new ArrayList<>(2));
            // 跳过无可用通道的组织
            if (channelConfigs.size() <= 0) {
                continue;
            }
            //取编号为6的通道（组织因此入选）
            Map<String, Object> item = channelConfigs.stream().filter(c -> "6".equals(c.get("channelnumber"))).findFirst().orElse(channelConfigs.get(0));
            String supplier = (String) item.get("channelnumber");
            //如果无法获取通道、跳过
            if (supplier == null) {
                logger.warn("tsate-申报事项下载,税号无可用通道，详细：" + JSON.toJSONString(item));
                continue;
            }
            Long taxorgid = (Long) org.get("taxofficeid");
            Long orgid = (Long) org.get("id");
            Long channelId = (Long) item.get("channelid");
            // 构建record，下发的时候需要recordid
            DynamicObject record = addDeclareRecord(orgid, channelId, supplier);
            String nsrsbh = (String) org.get("nsrsbh");
            Long recordId = record.getLong("id");
            // 进入队列参数
            Map<String, Object> paramMap = new HashMap<>(12);
            paramMap.put("taxorgid", taxorgid);
            paramMap.put("nsrsbh", nsrsbh);
            paramMap.put("org", orgid);
            paramMap.put("recordid", recordId);
            paramMap.put("key", "sbsxxz");
            paramMap.put("supplier", supplier);
            paramMap.put("operatetime", System.currentTimeMillis());
            // Key "sbsxxz" with no flag, so send routes this message to MessageSendPlugin.
            paramMap.put("datasource", "1");
            send(paramMap);
            count++;
        }
        // The count covers only orgs that were actually sent, so it can be lower than the org list
        // size.
        logger.info("tsate-申报事项下载 ,组织数量:" + orgIdList.size() + " 批量执行数量：" + count);
        return count;
    }

    private List<Long> buildOrgs() {
        // Permission check for the current user on form tsate_declare_checklist in app tsate.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_declare_checklist", SBSX_DOWNLOAD_PER,
                RequestContext.get().getCurrUserId());
        List<Long> orgList = new ArrayList<>();
        // Uses the permitted orgs only when a result exists and does not grant all orgs; otherwise
        // it lists every org.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            // An empty org list leaves orgList empty, so no config is queried for any org.
            if (!CollectionUtils.isEmpty(objs)) {
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        return orgList;
    }

    /**
     * 生成申报下载记录
     */
    private DynamicObject addDeclareRecord(Long orgid, Long channelId, String channelNumber) {

        // The task type is queried again for each org, since this method runs once per org.
        DynamicObject taskObj = getTaskType();
        // The filing period is the run date itself.
        Date sbqj = new Date();
        Date createTime = new Date();
        Long creatorId = RequestContext.get().getCurrUserId();
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;

        Long taskId = taskObj.getLong("id");
        // Saves the record with status PROCESSING and execute type SBSXXZ, and returns it so that
        // its id can go into the message.
        return TsateDeclareRecordBusiness.save(orgid, createTime, creatorId.toString(), executestatus, sbqj, channelNumber, channelId,
                TASKTYPE_SBSXXZ, taskId);
    }

    /**
     * 获取申报事项下载任务类型
     */
    private DynamicObject getTaskType() {
        QFilter filter = new QFilter("number", "=", TASKTYPE_SBSXXZ);
        return QueryServiceHelper.queryOne("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{filter});
    }

    /**
     * 发送到队列上
     */
    private void send(Map<String, Object> map) {
        if (map == null) {
            logger.info("SbsxDownloadTask.send map is null");
            return;
        }

        // Same routing as SbpzDownloadTask: flag prefixes first, then the five direct-declare
        // keys, else MessageSendPlugin.
        String flag = map.getOrDefault("flag", "").toString();
        String key = map.getOrDefault("key", "").toString();
        if (flag.startsWith("syn_user")) {
            invokeService("UserMessageSendPlugin", map);
        } else if (flag.startsWith("syn_sh")) {
            invokeService("ShMessageSendPlugin", map);
        } else if (isDirectDeclareOrRelatedTask(key)) {
            invokeService("DirectDeclarePlugin", map);
        } else {
            invokeService("MessageSendPlugin", map);
        }
    }

    /**
     * 调用消息发送服务
     *
     * @param pluginName 插件名称
     * @param map 消息参数
     */
    private void invokeService(String pluginName, Map<String, Object> map) {
        // Calls the named plugin's doCustomService in the tsate app of the taxc cloud, passing the
        // map as the only argument.
        DispatchServiceHelper.invokeBizService("taxc", "tsate", pluginName, "doCustomService", new Object[]{map});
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
}
