/*
 * Drives the list of user-sync rows held in tsate_declare_dynuser. The synbar operation opens a
 * multi-select picker of enabled bos_user entries that no sync row references yet. The dynretry
 * operation resubmits the selected rows: it reports and drops rows whose status is already "1",
 * sets the rest to "1", saves one tsate_declare_record per row, and submits a job carrying the
 * user ids and record ids. If any step throws, those records are marked FAIL and the rows are set
 * to "3". The log operation opens the tsate_dyn_log list for task type TBYH, and modify is
 * cancelled unless the row's status is "3".
 */
package kd.taxc.tsate.formplugin.synchronal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.PageShowCommon;
import kd.taxc.tsate.formplugin.utils.JobUtils;

public class UserSynchronalPlugin extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(UserSynchronalPlugin.class);

    private static final String SYNBAR = "synbar";
    private static final String BOS_USER = "bos_user";
    private static final String LOG = "log";
    private static final String DYN_RETRY = "dynretry";
    private static final String CHANNEL = "channel";
    /**
     * The platform line separator ends each message line in beforeDoOperation, and dealMessage
     * splits on the same value to count the lines.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    private static final String BILLNO = "billno";
    private static final String USER_IDS = "user_ids";

    private static final String TSATE_DYN_LOG = "tsate_dyn_log";
    private static final String DECLARE_RECORD_YH = "id,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
    private static final String DECLARE_DYNYH = "id,user,status,channel";
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    /**
     * 处理用户同步、同步重试、查看日志与修改操作
     * @param args
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each branch is chosen by operate key, and every branch except modify also requires the
        // operation source to be a Donothing.
        Object source = args.getSource();
        String operateKey = ((AbstractOperate) source).getOperateKey();
        if (source instanceof Donothing && SYNBAR.equals(operateKey)) {
            // Candidate list for the picker: the ids of all bos_user entries whose enable flag is
            // "1".
            DynamicObject[] load = BusinessDataServiceHelper.load(BOS_USER, "id", new QFilter[]{new QFilter("enable", "=", "1")});
            List<Object> ids = Arrays.stream(load).map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] record = BusinessDataServiceHelper.load("tsate_declare_dynuser", "user", null);
            // Takes the property at index 1 of each sync row, which the cast below treats as the
            // referenced user object.
            List<Object> users = Arrays.stream(record).map(e -> e.get(1)).collect(Collectors.toList());
            // Rows with no user would break the DynamicObject cast, so the nulls are dropped
            // first.
            users.removeAll(Collections.singleton(null));
            List<Object> syncedUserIds = users.stream().map(e -> (((DynamicObject)e).getLong("id"))).collect(Collectors.toList());
            // Reloads the referenced ids from bos_user and removes them from the candidates. For
            // example, enabled {1,2,3} and sync rows pointing at 2 and a missing 9 give dids {2},
            // so the picker offers only {1,3}.
            DynamicObject[] dys = BusinessDataServiceHelper.load(BOS_USER, "id", new QFilter[]{new QFilter("id", "in", syncedUserIds)});
            List<Object> dids = Arrays.stream(dys).map(e -> e.get("id")).collect(Collectors.toList());
            ids.removeAll(dids);
            //弹出列表页面，选择工号，工号可以多选，选完提交同步
            ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, true, 1);
            parameter.setCaption(ResManager.loadKDString("请选择用户", "UserSynchronalPlugin_3", "taxc-tsate-formplugin"));
            // Shows the list through the bos_usesynrtreelistf7 form rather than the default list
            // form, restricted by the filter below to users that have not been synced yet.
            parameter.setFormId("bos_usesynrtreelistf7");
            parameter.setCustomParam("ServiceAppId", "tsate");
            QFilter qFilter = new QFilter("id", "in", ids);
            parameter.getListFilterParameter().setFilter(qFilter);
            // The "close" action id is what closedCallBack matches on to refresh this list when
            // the picker closes.
            parameter.setCloseCallBack(new CloseCallBack(this, "close"));
            this.getView().showForm(parameter);
        } else if (source instanceof Donothing && DYN_RETRY.equals(operateKey)) {
            log.info(ResManager.loadKDString("用户同步重试", "UserSynchronalPlugin_1", "taxc-tsate-formplugin"));
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // sids holds the primary keys of the checked tsate_declare_dynuser rows, and it is
            // narrowed below before anything is saved.
            List<Object> sids = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            //判断是否有正在执行的任务
            DynamicObject[] loads = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user", new QFilter[]{new QFilter("id", "in", sids).and("status", "=", "1")});
            List<Long> uids = new ArrayList<>();
            // Each selected row whose status is already "1" adds one line to the message and its
            // id to uids, so it is not resubmitted. dealMessage shows the message, and processing
            // continues for the other rows.
            if (loads != null && loads.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (DynamicObject load : loads) {
                    String user = load.getDynamicObject("user").getString("name");
                    uids.add(load.getLong("id"));
                    sb.append(String.format(ResManager.loadKDString("数据同步中，请勿重复提交： %1$s", "UserSynchronalPlugin_4", "taxc-tsate-formplugin"), user)).append(SEPARATOR);
                }
                dealMessage(sb);
            }
            // After this call, sids holds only the rows that were not in status "1".
            sids.removeAll(uids);

            //重试的先置为1之后修改用户同步记录字段置为1，保存后异步处理
            List<Object> recordIds = new ArrayList<>();
            //获取数据
            DynamicObject[] querys = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user,status,channel,createtime,creator", new QFilter[]{new QFilter("id", "in", sids).and("status", "!=", "1")});

            // The rows are saved with status "1", a new createtime and the current user as creator
            // before the records are built. If a later step fails, the catch block sets these same
            // objects to "3".
            try {
                //置为执行中
                Arrays.stream(querys).forEach(e -> e.set("status", "1"));
                // One timestamp is shared by every retried row.
                Date date = new Date();
                Arrays.stream(querys).forEach(e -> e.set("createtime", date));
                long currUserId = RequestContext.get().getCurrUserId();
                Arrays.stream(querys).forEach(e -> e.set("creator", currUserId));
                SaveServiceHelper.save(querys);
                // 生成记录
                List<DynamicObject> shlist = new ArrayList<>(12);
                ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
                // The TBYH task type and the channel are each looked up once. If either is
                // missing, the matching fields on every record are left unset rather than failing.
                DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", "TBYH")});
                DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel", "id,number", new QFilter[]{new QFilter("number", "=", SupplierEnum.SZYH.getCode())});
                for (DynamicObject query : querys) {
                    // One declare record per retried row. Its id goes into recordIds so the job and
                    // the catch can find it.
                    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
                    long id = DBUtils.getLongId("tsate_declare_record");
                    recordIds.add(id);
                    dy.set("id", id);
                    dy.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
                    if (taskObj != null) {
                        dy.set("tasktype", taskObj.getLong("id"));
                        dy.set("executetype", "TBYH");
                    }
                    if (channelObj != null) {
                        dy.set("channel", SupplierEnum.SZYH.getCode());
                        dy.set("declarechannel", channelObj.getLong("id"));
                    }
                    dy.set("creator", currUserId);
                    dy.set("deallog", query.getDynamicObject("user").getString("number"));
                    dy.set("sbbid", query.getDynamicObject("user").getString("number"));
                    // The bill number comes from the code rule for tsate_dyn_log and is evaluated
                    // against the filled record, so every field it might use must be set before
                    // this call.
                    String number = codeRuleService.getNumber("tsate_dyn_log", dy, null);
                    dy.set("billno", number);
                    shlist.add(dy);
                }
                DynamicObject[] objs = new DynamicObject[shlist.size()];
                shlist.toArray(objs);
                // All records are saved in one call before the job is submitted, so the job can
                // load them by id.
                SaveServiceHelper.save(objs);

                //获取id去拉取数据
                DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_dynuser", "user", new QFilter[]{new QFilter("id", "in", sids)});
                // The job receives the bos_user ids of the rows still in sids, not the sync-row
                // ids. The record ids are passed separately under "records".
                List<Long> collect = Arrays.stream(load).map(e -> e.getDynamicObject("user").getLong("id")).collect(Collectors.toList());
                Map<String, Object> params = new HashMap<>();
                params.put(USER_IDS, collect);
                params.put("flag", "syn_user_retry");
                params.put("records", recordIds);
                log.info(ResManager.loadKDString("用户同步submitJob提交", "UserSynchronalPlugin_2", "taxc-tsate-formplugin"));
                // The list is refreshed only after the submit returns, so the rows show status "1"
                // at once.
                JobUtils.submitJob(params);
                billlist.refresh();
            } catch (Exception e) {
                log.error("用户同步重试提交失败", e);
                // recordIds holds only ids assigned before the failure, and ids never saved are not
                // found. Found records get executestatus "3", and deallog becomes the failure text
                // built around the stored number.
                DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS, new QFilter[]{new QFilter("id", "in", recordIds)});
                Arrays.stream(load).forEach(o -> o.set("executestatus", ExecuteStatusEnum.FAIL.getCode()));
                Arrays.stream(load).forEach(o -> o.set("deallog", ResManager.loadKDString("同步失败，工号：%s", "UserSynchronalPlugin_5", "taxc-tsate-formplugin", o.get("deallog"))));
                SaveServiceHelper.save(load);
                // The sync rows loaded for the retry are set to "3", which is also the status the
                // modify branch requires before it lets a row be edited.
                Arrays.stream(querys).forEach(o -> o.set("status", "3"));
                SaveServiceHelper.save(querys);
                billlist.refresh();
            }
        } else if (source instanceof Donothing && LOG.equals(operateKey)) {
            Map<String, Object> customParams = new HashMap<>();
            // The task type is looked up by number TBYH, and its id is passed with the execute
            // type as custom parameters to the tsate_dyn_log list that opens in a new main tab.
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", "TBYH")});
            customParams.put("executetype", "TBYH");
            customParams.put("tasktype", taskObj.getLong("id"));
            PageShowCommon.showBillList(ShowType.MainNewTabPage, TSATE_DYN_LOG, this.getView(), customParams);
        } else if ("modify".equals(operateKey)) {
            // Modify uses the focused row, not the checked rows. It is cancelled when the row's
            // status is anything other than "3", and it goes ahead when no row with that id is
            // found.
            BillList billlist = this.getControl("billlistap");
            ListSelectedRow listSelectedRow = billlist.getCurrentSelectedRowInfo();
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String pkId = primaryKeyValue.toString();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tsate_declare_dynuser", "status", new QFilter[]{new QFilter("id", "=", Long.valueOf(pkId))});
            if (dynamicObject != null) {
                if (!"3".equals(dynamicObject.getString("status"))) {
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the callback registered by the synbar branch uses the "close" action id, and it
        // triggers a refresh so newly created sync rows appear.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equalsIgnoreCase("close", actionId)) {
            //主动刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 处理message，如果是单条，用全局提示，多条用提示框
     */
    private void dealMessage(StringBuilder message) {
        // A trailing separator yields no extra element after the split. For example, "A" plus the
        // separator gives one element and a notification, while two such lines give two elements
        // and a result dialog.
        if (StringUtils.isNotBlank(message.toString())) {
            String[] messages = message.toString().split(SEPARATOR);
            if (messages.length == 1) {
                this.getView().showErrorNotification(message.toString());
            } else {
                // Before a multi-line message is shown as a failed operation result, the form's
                // show type is set to modal.
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                this.getView().showOperationResult(operationResult);
            }
        }
    }
}
