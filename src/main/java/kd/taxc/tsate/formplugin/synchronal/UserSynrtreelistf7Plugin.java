/*
 * Handles the OK button of a user selection list and starts a user sync for the checked users. A
 * selection is required. When the list's bill form is bos_user, users with an empty number block
 * the whole batch. Otherwise each user gets a tsate_declare_record with PROCESSING status and a
 * tsate_declare_dynuser row with status "1", and a job with flag syn_user_submit is submitted. If
 * anything throws, the records are set to FAIL and the sync rows to "3". Unless an early return
 * happens, the form then returns {"key": "btnok"} to its parent and closes.
 */
package kd.taxc.tsate.formplugin.synchronal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

public class UserSynrtreelistf7Plugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(UserSynrtreelistf7Plugin.class);
    private static final String BTNOK = "btnok";
    private static final String BILLISTAP = "billlistap";
    private static final String USER_IDS = "user_ids";

    private static final String ID_NUMBER_NAME = "id,number,name";
    private static final String CHANNEL = "channel";
    private static final String SEPARATOR = System.getProperty("line.separator");
    private static final String CREATOR = "creator";

    private static final String BILLNO = "billno";

    private static final String TSATE_DYN_LOG = "tsate_dyn_log";
    private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
    private static final String DECLARE_RECORD_YH = "id,executetype,executestatus,creator,createtime,channel,detaillog,deallog";

    /**
     * Only delegates to the base class and adds no checks of its own.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        // Clicks on any other registered control are ignored.
        if (control.getKey().equals(BTNOK)) {
            log.info(ResManager.loadKDString("用户同步提交", "UserSynrtreelistf7Plugin_1", "taxc-tsate-formplugin"));
            BillList billlist = this.getControl(BILLISTAP);
            ListSelectedRowCollection rows = billlist.getSelectedRows();
            // With nothing checked, a tip is shown and the form stays open.
            if (CollectionUtils.isEmpty(rows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UserSynrtreelistf7Plugin_2", "taxc-tsate-formplugin"));
                return;
            }
            // The selected primary keys are bos_user ids, and the same list is later sent to the
            // job as user_ids.
            List<Object> pks = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // 根据当前单据是bos_user 还是bos_usesynrtreelistf7来判断是区分页面的数据源
            IFormView formView = this.getView();
            String entityId = formView.getEntityId();
            // A list view reports its own list form as entity id, so the bill form it lists is
            // read instead for the check below.
            if (formView instanceof ListView) {
                entityId = ((ListView) formView).getBillFormId();
            }
            // For any other bill form nothing is saved or submitted, but the form still returns
            // data to its parent and closes.
            if ("bos_user".equals(entityId)) {
                DynamicObject[] querys = BusinessDataServiceHelper.load("bos_user", ID_NUMBER_NAME, new QFilter[]{new QFilter("id", "in", pks)});
                //校验工号
                StringBuilder sb = new StringBuilder();

                // Every checked user with an empty number adds one line to the message.
                for (DynamicObject dyn : querys) {
                    if (dyn.getString("number").equals("")) {
                        String name = dyn.getString("name");
                        sb.append(String.format(ResManager.loadKDString("工号不能为空： %1$s", "UserSynrtreelistf7Plugin_3", "taxc-tsate-formplugin"), name)).append(SEPARATOR);
                    }
                }
                // If even one user has an empty number, the message is shown, no records are
                // written, and the form stays open because the return skips the close.
                if (sb.length() > 0) {
                    dealMessage(sb);
                    return;
                }
                List<Object> recordIds = new ArrayList<>();
                List<Object> yhs = new ArrayList<>();
                try {
                    long currUserId = RequestContext.get().getCurrUserId();
                    // 生成记录
                    List<DynamicObject> shlist = new ArrayList<>(12);
                    ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
                    DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", "TBYH")});
                    DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel", "id,number", new QFilter[]{new QFilter("number", "=", SupplierEnum.SZYH.getCode())});
                    for (DynamicObject query : querys) {
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
                        long id = DBUtils.getLongId("tsate_declare_record");
                        // recordIds collects each id as soon as it is assigned, so the catch block
                        // can find the records that were saved.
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
                        dy.set(CREATOR, currUserId);
                        // Here deallog holds the user id, while sbbid holds the user number. The
                        // catch block inserts whatever deallog holds into the failure text.
                        dy.set("deallog", query.getString("id"));
                        dy.set("sbbid", query.getString("number"));
                        String number = codeRuleService.getNumber("tsate_dyn_log", dy, null);
                        dy.set(BILLNO, number);
                        shlist.add(dy);
                    }
                    DynamicObject[] objs = new DynamicObject[shlist.size()];
                    shlist.toArray(objs);
                    SaveServiceHelper.save(objs);
                    // The same list is reused for the sync rows, so it is emptied after the
                    // records are saved.
                    shlist.clear();
                    // Sync rows are written only after all records are saved. If this second save
                    // throws, the catch block still sets the saved records to FAIL.
                    for (DynamicObject query : querys) {
                        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("tsate_declare_dynuser");
                        long id = DBUtils.getLongId("tsate_declare_dynuser");
                        yhs.add(id);
                        dy.set("id", id);
                        dy.set("status", "1");
                        dy.set(CHANNEL, SupplierEnum.SZYH.getCode());
                        dy.set(CREATOR, currUserId);
                        // The new row points at the chosen user, so the synbar picker will leave
                        // this user out from now on.
                        dy.set("user", query.getLong("id"));
                        shlist.add(dy);
                    }
                    DynamicObject[] obs = new DynamicObject[shlist.size()];
                    shlist.toArray(obs);
                    SaveServiceHelper.save(obs);

                    Map<String, Object> params = new HashMap<>();
                    // The job gets the selected bos_user ids and the record ids created above,
                    // marked with flag syn_user_submit.
                    params.put(USER_IDS, pks);
                    params.put("flag", "syn_user_submit");
                    params.put("records", recordIds);
                    log.info(ResManager.loadKDString("用户同步submitJob提交", "UserSynrtreelistf7Plugin_0", "taxc-tsate-mservice"));
                    JobUtils.submitJob(params);
                } catch (Exception e) {
                    log.error("用户同步提交失败", e);
                    // Only ids that were both assigned and saved are found. Those records get
                    // FAIL, and deallog becomes the failure text built from the stored user id.
                    DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS, new QFilter[]{new QFilter("id", "in", recordIds)});
                    Arrays.stream(load).forEach(o -> o.set("executestatus", ExecuteStatusEnum.FAIL.getCode()));
                    Arrays.stream(load).forEach(o -> o.set("deallog", ResManager.loadKDString("同步失败，工号：%s", "UserSynrtreelistf7Plugin_4", "taxc-tsate-formplugin", o.get("deallog"))));
                    SaveServiceHelper.save(load);
                    // yhs lists the sync-row ids assigned before the failure, and any of those
                    // rows that were saved are set to "3".
                    DynamicObject[] ys = BusinessDataServiceHelper.load("tsate_declare_dynuser", "id,user,status,channel,createtime,creator", new QFilter[]{new QFilter("id", "in", yhs)});
                    Arrays.stream(ys).forEach(o -> o.set("status", "3"));
                    SaveServiceHelper.save(ys);
                }
            }
            // This is reached after a successful submit, after a handled failure, and when the
            // entity is not bos_user.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("key", "btnok");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    // 处理message，如果是单条，用全局提示，多条用提示框
    private void dealMessage(StringBuilder message) {
        if (StringUtils.isNotBlank(message.toString())) {
            // The message is split on the separator used to build it. One resulting line is shown
            // as an error notification, and more lines are shown as a failed operation result in a
            // modal view.
            String[] messages = message.toString().split(SEPARATOR);
            if (messages.length == 1) {
                this.getView().showErrorNotification(message.toString());
            } else {
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                this.getView().showOperationResult(operationResult);
            }
        }
    }
}
