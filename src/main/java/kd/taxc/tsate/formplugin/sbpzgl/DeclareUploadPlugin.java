/*
 * Drives the form for manually uploading declaration voucher attachments. beforeBindData picks a
 * default organisation for a new bill and locks fields on an existing one, according to its data
 * source and archive flag. The organisation picker lists only enabled taxpayer organisations the
 * user may upload for. Save is refused until at least one attachment exists; a successful Save
 * marks the bill as manual and closes the form. After binding, attachment download is hidden when
 * the user lacks download permission on the bill's organisation. Changing skssqz keeps sbqj one
 * month later.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;

/**
 * @Description 上传申报凭证--表单插件
 */
public class DeclareUploadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String DATA_SOURCE = "datasource";
    /**
     * "0" serves two roles: the primary key of an unsaved bill, and the datasource value that
     * means manual upload.
     */
    private static final String FLAG = "0";
    public static final String BILLLISTID = "billlistap";

    // 上传凭证权限
    private static final String UPLOAD_PER = "28T//NY5Z+MY";
    // 下载凭证权限
    public static final String DOWNLOAD_PZ_PERMISSION = "28T/6NDH==F3";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setAttFilePanelBtnVisible();
    }


    @Override
    public void initialize() {
        // Only the org field gets the listener, but beforeF7Select still checks the field name.
        BasedataEdit basedataEdit = this.getControl("org");
        basedataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        String id = this.getModel().getDataEntity().getPkValue().toString();
        // 新建单据
        if (id == null || FLAG.equals(id)) {
            // 设置默认组织值
            long orgId = RequestContext.get().getOrgId();
            // An org already in the model wins: a DynamicObject is replaced by its id, and a Long
            // is kept as it is. Otherwise the login organisation is used, but only if it is a
            // taxpayer tax organisation and the user holds upload permission on it or on all
            // organisations; if not, org stays empty.
            Object changeOrgIdObj = this.getModel().getValue("org");
            if (changeOrgIdObj instanceof DynamicObject) {
                DynamicObject orgDyn = (DynamicObject) changeOrgIdObj;
                this.getModel().setValue("org", orgDyn.get("id"));
            } else if (changeOrgIdObj instanceof Long) {
                this.getModel().setValue("org", changeOrgIdObj);
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "id",
                        new QFilter[]{new QFilter("id", QCP.equals, orgId).and("istaxpayer", QCP.equals, "1")});
                if (dynamicObject != null) {
                    HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_sbpz_admin", UPLOAD_PER, RequestContext.get().getCurrUserId());
                    if (allPermOrgs != null && (allPermOrgs.getHasPermOrgs().contains(dynamicObject.getLong("id")) || allPermOrgs.hasAllOrgPerm())) {
                        this.getModel().setValue("org", orgId);
                    }
                }
            }

        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tsate_sbpz_admin", "datasource",
                    new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(id))});
            // 手动上传数据
            if (dynamicObject == null || FLAG.equals(dynamicObject.getString(DATA_SOURCE))) {
                // 设置默认值不可修改
                this.getView().setEnable(false, "org", "sbqj", "skssq", "declaretype", "taxtype");
                if ("1".equals(this.getModel().getValue("isarchive"))) {
                    this.getView().setEnable(false, "skssq","attachmentpanelap", "taxtype");
                }
            } else {
                this.getView().setEnable(false, "name", "org", "sbqj", "skssq", "save", "attachmentpanelap", "declaretype", "taxtype");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // Cancelling here, when the panel holds no attachments, stops the bill from being
            // written and shows a tip.
            int attachmentCount = ((AttachmentPanel) this.getControl("attachmentpanelap")).getAttachmentData().size();
            if (attachmentCount == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择凭证附件。", "DeclareUploadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Any bill saved from this form becomes manual, so on its next opening beforeBindData
            // takes the manual branch.
            this.getModel().setValue(DATA_SOURCE, FLAG);
            this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
            this.getModel().setValue("modifytime", new Date());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("skssqz".equals(e.getProperty().getName())) {
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            // The reporting period is derived as one month after skssqz.
            this.getModel().setValue("sbqj", DateUtils.addMonth(skssqz, 1));
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7) {
        String fieldKey = beforeF7.getProperty().getName();
        if (StringUtils.equals(fieldKey, "org")) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7.getFormShowParameter();
            //查询权限设置
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", "tsate_sbpz_admin", UPLOAD_PER, RequestContext.get().getCurrUserId());
            List<Long> orgList = new ArrayList<>();
            // Limited permission uses its own organisation list. A null result or all-organisation
            // permission falls back to every organisation from OrgServiceHelper.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                orgList = hasPermOrgResult.getHasPermOrgs();
            } else {
                //查询所有组织返回
                DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
                if (!CollectionUtils.isEmpty(objs)) {
                    orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                }
            }
            if (!CollectionUtils.isEmpty(orgList)) {
                //过滤非纳税人
                orgList = excludeByTaxPayer(orgList);
            }
            QFilter qFilter = new QFilter("id", "in", orgList);
            QFilter qFilter_status = new QFilter("enable", "=", "1");
            // The id list is combined with enable = "1" and added to the picker's own list
            // filters, so existing filters are kept.
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter.and(qFilter_status));
            //设置组织视图方案及职能
            formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
            formShowParameter.getCustomParams().put("orgFuncId", "40");
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getSource() instanceof Save && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            // The form closes after a successful Save operation.
            this.getView().close();
        }

    }

    /**
     * removeIf changes the given list in place, and that same list is returned.
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        List<Long> orgIds = filterByIsTaxpayer();
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }


    /**
     * 1. 是否纳税人 为是
     */
    private static List<Long> filterByIsTaxpayer() {
        // Reads org.id from tax organisation records whose taxpayer flag is true and whose status
        // is "1". If none match, it returns an empty list rather than null.
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{new QFilter("istaxpayer", QCP.equals, Boolean.TRUE)
                .and(new QFilter("status", QCP.equals, "1"))});
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>()
                : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 按钮权限 下载凭证隐藏
     */
    protected void setAttFilePanelBtnVisible() {
        // With no organisation chosen, nothing is hidden.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            // The hiding below runs only when the user lacks download permission on this
            // organisation.
            if (!PermissionUtils.checkPermission(org.getLong("id"), "tsate", "tsate_sbpz_admin", DOWNLOAD_PZ_PERMISSION)) {
                AttachmentPanel attachmentpanel = this.getControl("attachmentpanelap");
                List<Map<String, Object>> attachmentDataList = attachmentpanel.getAttachmentData();
                // With no attachment entries, nothing needs sending to the client.
                if (attachmentDataList == null || kd.bos.util.CollectionUtils.isEmpty(attachmentDataList)) {
                    return;
                }
                // 设置下载凭证按钮隐藏
                for (Map<String, Object> attachmentMap : attachmentDataList) {
                    // Each attachment entry gets the visibility string "1011". The whole list is
                    // then pushed to the client panel's "v" property so the panel redraws with the
                    // download button hidden.
                    attachmentMap.put("visible", "1011");
                }
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.setFieldProperty("attachmentpanelap", "v", attachmentDataList);
            }
        }
    }
}
