/*
 * Upgrade step that migrates channel records from the old single-office layout to the multi-select
 * office and type sets. update reads old config ids with their office ids from
 * t_tsate_channel_config and skips any id that already has rows in t_tsate_declare_taxorgan. For
 * each remaining tsate_declare_channel record, it copies the single taxorgan into taxorgancopy,
 * sets taxtypecopy to "zzsybnsr", assigns a fresh billno from the code rule service and saves
 * everything in one call. beforeExecuteSqlWithResult wraps update, catches any failure and turns
 * logs, timing and outcome into an UpgradeResult.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.tsate.common.util.DBUtils;

/**
 * 【申报通道】数据升级
 */
public class DeclareChannelUpgradePlugin extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(DeclareChannelUpgradePlugin.class);
    private static final String TSATE_DECLARE_CHANNEL = "tsate_declare_channel";
    private static final String TSATE_CHANNEL_CONFIG = "tsate_channel_config";

    private static final String T_TSATE_DECLARE_TAXORGAN = "t_tsate_declare_taxorgan";
    private static final String T_TSATE_DECLARE_TAXTYPE = "t_tsate_declare_taxtype";
    @Override
    protected IUpgradeService getService() {
        // The plugin serves as its own upgrade service.
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Exceptions from update are caught and written to the log and the error info instead of being
     * thrown, and the result reports failure. Elapsed time is logged in either case.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            // Any Throwable from update is caught here, so the upgrade framework receives a failed
            // result rather than an exception.
            update();
        } catch (Throwable t) {
            success = false;
            // 失败标志
            log = currentData + '\n' + ERROR_INFO + '\n';
            // 失败日志
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        // 计算脚本执行时间
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)\uff1a%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 升级t_tsate_channel_config到tsate_declare_channel
     */
    private void update() {

        // When the entity metadata is missing, update logs an error and returns normally, so the
        // result still reports success.
        Boolean isExist = metaIsExist(TSATE_DECLARE_CHANNEL);
        if (!isExist) {
            addLog(ERROR, "The " + TSATE_DECLARE_CHANNEL + " is not exist!");
            return;
        }

        QueryServiceHelper.query(TSATE_DECLARE_CHANNEL, "id,channel,taxorgan", new QFilter[0]);

        addLog(INFO, "SELECT fid,ftaxorganid FROM t_tsate_channel_config");

        List<Map<String,Object>> qys = DBUtils.query("SELECT fid,ftaxorganid FROM t_tsate_channel_config");   //通道配置：通道 - 申报税局
        addLog(INFO, "SELECT DISTINCT fid from t_tsate_declare_taxorgan");

        // Ids that already have office rows in the new table count as already upgraded.
        List<Map<String,Object>> taxorgans = DBUtils.query("SELECT DISTINCT fid from t_tsate_declare_taxorgan;");   //已写入申报税局的记录

        Map<Long,Long> upgradedIds = new HashMap<>(12);
        for (Map<String, Object> taxorgan : taxorgans) {
            upgradedIds.put((Long) taxorgan.get("FID"), (Long) taxorgan.get("FID"));
        }

        Iterator<Map<String,Object>>iterator = qys.iterator();
        Map<Long,Long> map = new HashMap<>();
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            // Removing already-upgraded ids makes reruns skip them instead of adding a second set
            // of office and type rows.
            if (upgradedIds.get(next.get("FID")) != null) {     //查询是否已经升级过
                iterator.remove();
                continue;
            }
            // Maps old config id to old office id; its keys choose which channel records are
            // loaded below.
            map.put((Long) next.get("FID"), (Long) next.get("FTAXORGANID"));
        }

        DynamicObject[] dyos = BusinessDataServiceHelper.load(TSATE_DECLARE_CHANNEL
                ,"id,channel,taxorgan,taxorgancopy,taxtypecopy,billno",
                new QFilter[]{new QFilter("id", "in",map.keySet())});

        for (DynamicObject dyo : dyos) {
            // The old single office is copied into taxorgancopy, and the type is fixed to
            // "zzsybnsr". This is skipped when the old office is empty (no reference, or id "0").
            if (map.get(dyo.getLong("id")) != null && dyo.get("taxorgan") != null && !"0".equals(((DynamicObject) dyo.get("taxorgan")).getString("id"))) {
                List<Long> list = new ArrayList<>();
                List<String> ls = new ArrayList<>();
                list.add(((DynamicObject) dyo.get("taxorgan")).getLong("id"));
                ls.add("zzsybnsr");
                buildBaseDataIds(list, dyo, "taxorgancopy");
                buildStringBaseDataIds(ls, dyo, "taxtypecopy");
            }

            //设置新编码。
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            String number = codeRuleService.getNumber(TSATE_DECLARE_CHANNEL, dyo, null);
            addLog(INFO, ResManager.loadKDString("生成的编码：%s","DeclareChannelUpgradePlugin_0","taxc-tsate-formplugin",new Object[]{number}));
            dyo.set("billno",number);
        }

        // All changed records are saved in one call, and the logged count is the number of
        // returned saved objects.
        DynamicObject[] saves = SaveServiceHelper.save(dyos);
        addLog(INFO, ResManager.loadKDString("数据升级成功，共：%s条","DeclareChannelUpgradePlugin_1","taxc-tsate-formplugin",new Object[]{saves.length}));

        for (DynamicObject save : saves) {
            addLog(INFO, save.getString("id"));
        }
    }

    /**
     * Appends one new row per id to the multi-select collection named by targetFieldName and sets
     * its fbasedataid; rows already present are kept. The property is looked up by name and its
     * own name is used to fetch the collection.
     */
    private static void buildBaseDataIds(List<Long> ids, DynamicObject dynamicObject, String targetFieldName) {
        DataEntityPropertyCollection dpc = dynamicObject.getDataEntityType().getProperties();
        ids.stream().forEach(o -> {
            DynamicObject dynamicObj = ((DynamicObjectCollection) dynamicObject.get(dpc.get(targetFieldName)
                    .getName())).addNew();

            dynamicObj.set("fbasedataid", o);
        });
    }

    /**
     * Same as buildBaseDataIds but for string keys, used here for the tax type whose key is the
     * code "zzsybnsr".
     */
    private static void buildStringBaseDataIds(List<String> ids, DynamicObject dynamicObject, String targetFieldName) {
        DataEntityPropertyCollection dpc = dynamicObject.getDataEntityType().getProperties();
        ids.stream().forEach(o -> {
            DynamicObject dynamicObj = ((DynamicObjectCollection) dynamicObject.get(dpc.get(targetFieldName)
                    .getName())).addNew();

            dynamicObj.set("fbasedataid", o);
        });
    }

}
