/*
 * Drives a declaration list page. It narrows the rows by organisation, tax period and template
 * type, caches per-page flags before rows are packaged, and uses those flags to show, hide or
 * relabel row links and operation items. beforePackageData must run before packageData for a page,
 * because packageData only reads the pipe-delimited id strings that beforePackageData writes into
 * the page cache. Toolbar button visibility is worked out after each bind from the suppliers
 * configured for the filtered organisations. Operations and hyperlinks open pop-up, notice or
 * config forms, and the refresh operation sends a job message for each selected declaration that
 * has a running record.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.declare.tsate.TsateBaseDeclarePlugin;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareConfigBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateSignInfoBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.SyncCancelStatusServiceImpl;
import kd.taxc.tsate.business.declare.declaremain.DeclarationMainFormBusniess;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.task.TaskConstant;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.PageShowCommon;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

/**
 * List plugin that also acts as its own F7 filter listener; per-page state is kept in the page
 * cache rather than in instance fields.
 */
public class TsateDeclareListPlugin extends TsateBaseDeclarePlugin implements BeforeFilterF7SelectListener {

    /**
     * Logs cache sizes per page and failed refresh messages.
     */
    private static Log LOGGER = LogFactory.getLog(TsateDeclareListPlugin.class);

    private static final String VIEWFLOWCHART = "viewflowchart";
    private static final String TEMPLATE_TYPE_NAME = "templatetype.name";
    private static final String REFRESH = "refresh";
    private static final String NOTICEFLAG = "notice";
    /**
     * Prefix matched against custom filter field names in initFilterOrg, and also the property of
     * the org filter built from those custom values; FILTER_ORG_KEY is used when the ids come from
     * permissions instead.
     */
    private String orgField = "org";
    private static final String FILTER_ORG_KEY = "org.id";

    /**
     * Toolbar item keys whose visibility btnSetting decides; each starts hidden and is shown only
     * if some filtered org qualifies.
     */
    private static final String BTN_YYJK = "btn_yyjk";
    private static final String BTN_CANCELYYJK = "btn_cancelyyjk";
    private static final String BTN_UNDO = "btn_undo";
    private static final String BTN_REFRESH_ZWY = "btn_refreshstatus";
    private static final String BTN_SZYH = "btn_szyhplatform";
    /**
     * Top tax office id compared in btnSetting; only an org whose top office equals it and that
     * has the ZWY supplier turns on BTN_YYJK and BTN_CANCELYYJK.
     */
    private static final Long TAXOFFICE_ID_ZHEJIANG = 1010868748401298555L;
    /**
     * Action id of the pop-up form opened by dealSjtc, recognised again in closedCallBack.
     */
    private static final String CLOSECALLBACK_DIALOG = "closeCallback_dialog";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Button visibility is recomputed after every bind, using the org ids the inherited
        // getOrgFromFilter reads from the current filter.
        btnSetting(getOrgFromFilter());
    }

    @Override
    public void registerListener(EventObject e) {
        // Item clicks from toolbarap and sjfk are routed to itemClick, where VIEWFLOWCHART and
        // sbpz are handled.
        addItemClickListeners("toolbarap", "sjfk");
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        // Order matters: the org filter is resolved first, then a skssqq '<' condition is moved
        // onto skssqz, and last a template type filter is added only if the user set none.
        initFilterOrg(e);
        initFilterSkssq(e);

        initFilterType(e);

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For the refresh operation the selection is read before the operation runs; with nothing
        // selected refreshStatus passes an empty id list to the running-record query.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();

        FormOperate fso = (FormOperate) args.getSource();
        String operateKey = fso.getOperateKey();
        if (REFRESH.equals(operateKey)) {
            refreshStatus(list);
        }

    }

    /**
     * Splits each filter into its recombined parts and keeps those whose property equals key
     * exactly, so key 'org' does not match a part on 'org.id'. Returns an empty list when nothing
     * matches, and the parts returned may be nested pieces rather than the top-level filters of
     * the event.
     */
    private List<QFilter> existFilter(List<QFilter> filters, String key) {
        List<QFilter> list = new ArrayList<>();
        for (QFilter qFilter : filters) {
            for (QFilter filter : qFilter.recombine()) {
                if (filter.getProperty().equals(key)) list.add(filter);
            }
        }
        return list;
    }

    /**
     * A user filter on templatetype.id is kept as it is and returned; otherwise a filter limiting
     * template types to every type in the base config is appended, so an unfiltered list only
     * shows those types.
     */
    private QFilter initFilterType(SetFilterEvent e) {
        List<QFilter> eventFilters = e.getQFilters();
        List<QFilter> filters = existFilter(eventFilters, "templatetype.id");
        QFilter typeFilter;
        if (CollectionUtils.isEmpty(filters)) {
            typeFilter = new QFilter("templatetype.id", "in", getTemplateTypeList());
            e.getQFilters().add(typeFilter);
        } else {
            typeFilter = filters.get(0);
        }
        return typeFilter;
    }

    /**
     * A 'skssqq <' condition is replaced by 'skssqz <' with the same value, so an upper bound set
     * on the period start is applied to the period end instead; e.g. skssqq < X becomes skssqz <
     * X. Other comparisons are left in place and returned unchanged.
     */
    private List<QFilter> initFilterSkssq(SetFilterEvent e) {
        List<QFilter> finalFilters = new ArrayList<>();
        List<QFilter> filters = existFilter(e.getQFilters(), "skssqq");
        for (QFilter filter : filters) {
            if ("<".equals(filter.getCP())) {
                e.getQFilters().remove(filter);
                QFilter skssqzFilter = new QFilter("skssqz", filter.getCP(), filter.getValue());
                e.getQFilters().add(skssqzFilter);
                finalFilters.add(skssqzFilter);
            } else {
                finalFilters.add(filter);
            }
        }
        return finalFilters;
    }

    /**
     * Resolves the org filter in three steps: an existing org.id filter wins and nothing is added;
     * otherwise the first custom filter item whose first field name starts with 'org.' supplies
     * the ids; otherwise, unless the user has all-org permission, ids come from the permitted org
     * list.
     */
    private QFilter initFilterOrg(SetFilterEvent e) {
        List<QFilter> filters = existFilter(e.getQFilters(), FILTER_ORG_KEY);
        if (filters.size() != 0) return filters.get(0);

        String customfilterSer = getPageCache().get("customfilter");
        QFilter orgFilter = null;
        if (customfilterSer != null) {
            // customfilter is a JSON list of maps whose FieldName and Value entries are lists;
            // blank values are dropped and the rest parsed as longs, e.g. Value ['101', ''] gives
            // org in [101].
            List<Map<String, List<Object>>> customfilter = SerializationUtils.fromJsonString(customfilterSer, List.class);
            for (Map<String, List<Object>> customFilterItem : customfilter) {
                List<Object> fieldNames = customFilterItem.get("FieldName");
                if (CollectionUtils.isEmpty(fieldNames) || !fieldNames.get(0).toString().startsWith(orgField + "."))
                    continue;
                List<Object> orgIds = customFilterItem.get("Value");
                if (!CollectionUtils.isEmpty(orgIds)) {
                    List<Long> orgs = orgIds.stream().filter(o -> StringUtils.isNotBlank(o)).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(orgs)) {
                        orgFilter = new QFilter(orgField, "in", orgs);
                    }
                }
                // Only the first org item is examined; if all its values are blank the loop still
                // stops and the permission fallback below applies.
                break;
            }
        }
        if (orgFilter == null) {
            // With all-org permission no org filter is added and null is returned, leaving the
            // list unrestricted by org.
            if (ifHasAllPermission()) return null;
            List<Long> orgIds = getOrgListHasPermission();
            // The id list can be empty when the permission lookup yields nothing.
            orgFilter = new QFilter(FILTER_ORG_KEY, "in", orgIds);
        }
        e.getQFilters().add(orgFilter);
        return orgFilter;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // Fills the template type combo of the filter panel: without control filters the request
        // org is used; with an empty or blank org filter, all-permission users get every
        // configured type and others get the types of their permitted orgs; with explicit org ids,
        // only the types those orgs' channels declare.
        CommonFilterColumn typeColumn = (CommonFilterColumn) args.getFilterColumn(TEMPLATE_TYPE_NAME);
        ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
        List<Long> orgIdList = new ArrayList<>();
        if (controlFilters == null) {
            orgIdList.add(RequestContext.get().getOrgId());
        } else {
            List<Object> orgIds = controlFilters.getFilter(FILTER_ORG_KEY);
            if (CollectionUtils.isEmpty(orgIds) || orgIds.get(0).equals("")) {  //没有组织过滤
                if (ifHasAllPermission()) {
                    List<ComboItem> combos = getDeclareTypeComboItems(getTemplateTypeList());
                    typeColumn.setComboItems(combos);
                    return;
                }
                orgIdList.addAll(getOrgListHasPermission());
            } else {
                for (Object o : orgIds) {
                    // Org filter values are parsed from their string form, so a non-numeric value
                    // throws NumberFormatException.
                    orgIdList.add(Long.parseLong(o.toString()));
                }
            }
        }
        Set<String> declareTypes = TsateChannelBusiness.getOrgDeclareTypeId(orgIdList);
        List<ComboItem> combos = getDeclareTypeComboItems(declareTypes);
        typeColumn.setComboItems(combos);
    }

    /**
     * Each code becomes a combo item captioned with its DeclareTypeEnum name; codes the enum does
     * not know are skipped, so the result can be shorter than the input.
     */
    private List<ComboItem> getDeclareTypeComboItems(Collection<String> declareTypeCodes) {
        List<ComboItem> combos = new ArrayList<>(declareTypeCodes.size());
        for (String code : declareTypeCodes) {
            ComboItem item = new ComboItem();
            item.setValue(code);
            DeclareTypeEnum type = DeclareTypeEnum.valueOfId(code);
            if (type == null) {
                continue;
            }
            item.setCaption(new LocaleString(type.getName()));
            combos.add(item);
        }
        return combos;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the data provider so each getQFilters call adds billstatus = 'C' to the superclass
        // filters, keeping the list to bills in that status whatever the filter panel holds.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilters = super.getQFilters();
                qFilters.add(new QFilter("billstatus", "=", "C"));
                super.setQFilters(qFilters);
                return qFilters;
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Viewing the flow chart needs exactly one selected row; its primary key is passed as the
        // billId client param of wf_viewflowchart, opened in a new main tab.
        if (VIEWFLOWCHART.equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录", "TaxTsateDeclareList2Plugin_0", "taxc-tsate-formplugin", new Object[0]));
                return;
            } else if (list.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作", "TaxTsateDeclareList2Plugin_1", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wf_viewflowchart");
            showParameter.setClientParam("billId", list.get(0).getPrimaryKeyValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if ("sbpz".equals(evt.getItemKey())) {
            // sbpz opens the tsate_sbpz_admin list in a new main tab with no extra filter.
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_sbpz_admin", this.getView(), null);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Acts only on successful operations.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) return;

        if ("sjfk".equals(args.getOperateKey())) {
            dealSjfkxx();
        } else if ("sjtc".equals(args.getOperateKey())) {
            // sjtc and notice use the focused row, not the whole selection, so with several rows
            // ticked only the focused one is handled.
            BillList billlist = this.getControl("billlistap");
            Long declareId = (Long) billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            dealSjtc(declareId);

        } else if (NOTICEFLAG.equals(args.getOperateKey())) {
            BillList billlist = this.getControl("billlistap");
            Long sbbid = (Long) billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            openNotice(sbbid);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Each handled column cancels the default link action and opens its own target; for
        // org_name the cancel happens only once the declaration is found.
        Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        //跳转申报
        if ("org_name".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // Clicking the org name opens that org's declaration config, but only if the user
            // holds the checked permission on tsate_declare_config for that org or for all orgs.
            DynamicObject obs = DeclarationMainFormBusniess.queryOneByIdNotThrowEx((Long) primaryKeyValue);
            if (obs == null) return;
            DynamicObject org = obs.getDynamicObject("org");
            args.setCancel(true);
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "tsate_declare_config", "47150e89000000ac");
            // A null permission result skips the org check and the config is opened.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                if (!orgList.contains(org.getLong("id"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选条目组织无目标菜单的权限，请联系管理员。", "TaxTsateDeclareList2Plugin_2", "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
            }
            // If the org has no config nothing opens and no message is shown.
            DynamicObject obj = TsateDeclareConfigBusiness.getOneConfigIdByOrgId(org.getLong("id"));
            if (obj != null) {
                showTargetForm(obj.getLong("id"), "tsate_declare_config", null, null);
            }
        } else if ("declarestatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            DynamicObject obs = DeclarationMainFormBusniess.queryOneByIdNotThrowEx((Long) primaryKeyValue);
            if (obs != null) {
                // For the declaration status link the newest failed ZLSB record opens read-only in
                // tsate_msg_yjbs with the current channel and tax number; no close callback is
                // set, so closing it does not refresh the list.
                DynamicObjectCollection objs = TsateDeclareRecordBusiness.queryBySbbIdExecuteStatusDescByCreateTime(obs.getString("id"), ExecuteStatusEnum.FAIL, ExecuteTypeEnums.ZLSB);
                if (!CollectionUtils.isEmpty(objs)) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("channel", getPageCache().get("current_channel"));
                    customParams.put("nsrsbh", obs.getString("nsrsbh"));
                    showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams, false);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息", "TaxTsateDeclareList2Plugin_3", "taxc-tsate-formplugin", new Object[0]));
                }
            }
        } else if ("paystatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            DynamicObject obs = DeclarationMainFormBusniess.queryOneByIdNotThrowEx((Long) primaryKeyValue);
            // Pay status links act only for payfailed and yypayfailed, the same states packageData
            // leaves linkable; the newest failed ZLJK record opens with the commonclose callback,
            // so closing it refreshes the list.
            if (obs != null && ("payfailed".equals(obs.get("paystatus")) || "yypayfailed".equals(obs.get("paystatus")))) {
                DynamicObjectCollection objs = TsateDeclareRecordBusiness.queryBySbbIdExecuteStatusDescByCreateTime(obs.getString("id"), ExecuteStatusEnum.FAIL, ExecuteTypeEnums.ZLJK);
                if (!CollectionUtils.isEmpty(objs)) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("channel", getPageCache().get("current_channel"));
                    customParams.put("nsrsbh", obs.getString("nsrsbh"));
                    showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams);
                }
            }
        } else if ("riskstatus".equals(args.getFieldName())) {
            //风险监控
            args.setCancel(true);
            // The row's primary key is passed as a string to the shared risk dialog.
            DeclareUtils.showRiskDialog(primaryKeyValue.toString(), this.getView());
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Field control rules of the list are copied onto its model before the page data is
        // packaged.
        BillList billList = this.getControl("billlistap");
        IListModel model = billList.getListModel();
        model.setFieldCotnrolRules(billList.getFieldControlRules());

        DynamicObjectCollection dyns = e.getPageData();

        // Pages of more than 1500 rows skip all three lookups, so the caches keep whatever an
        // earlier page stored, if anything.
        if (dyns.size() > 1500) return;

        List<Long> idsLong = new ArrayList<>(50);
        List<String> idsStr = new ArrayList<>(50);
        for (DynamicObject dyn : dyns) {
            Long id = dyn.getLong("id");
            idsLong.add(id);
            // The sign-info query takes string ids, the other two lookups take long ids.
            idsStr.add(id + "");
        }

        int noticeFlagCount = cacheNoticeFlag(idsLong);
        int zwyDialogCount = cacheZwySpecialDialog(idsStr);
        int dialogStatusCount = cacheDialogStatus(idsLong);
        // The logged counts are sizes of lookups or of the page, not the number of ids written to
        // each cache.
        LOGGER.info("cache size: zwy dialog: {},common dialog: {},noticsflag: {}", zwyDialogCount, dialogStatusCount, noticeFlagCount);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        // Called per cell: the declarestatus and paystatus links are disabled unless the status is
        // a failure, and the sjfk, riskcontent and noticeflag columns read the caches filled in
        // beforePackageData.
        String declarestatus = data.getString("declarestatus");
        String paystatus = data.getString("paystatus");
        List<String> nolinks = new ArrayList<>(12);
        // Only declarefailed keeps the declaration status link; e.g. 'declared' adds declarestatus
        // to the no-link keys.
        if (!StringUtils.equals("declarefailed", declarestatus)) nolinks.add("declarestatus");
        if (!StringUtils.equals("payfailed", paystatus) && !StringUtils.equals("yypayfailed", paystatus))
            nolinks.add("paystatus");
        if (nolinks.size() > 0) {
            e.setNoLinkKey(nolinks);
        }

        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("sjfk".equals(columnDesc.getKey())) {//数据反馈
            String sbbId = data.getString("id");
            // Item 0 of the sjfk column is driven by the feedback cache, item 1 by the pop-up
            // status cache.
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();

            // With feedback data the first item is shown in blue and labelled view for declared
            // rows and handle otherwise; without it the item is hidden.
            if (ifCacheExistZwySpecialDialog(sbbId)) {
                operationColItems.get(0).setForeColor("#2b87f3");
                if ("declared".equals(declarestatus)) {
                    operationColItems.get(0).setOperationName(new LocaleString(ResManager.loadKDString("查看", "TaxTsateDeclareList2Plugin_8", "taxc-tsate-formplugin", new Object[0])));
                } else {
                    operationColItems.get(0).setOperationName(new LocaleString(ResManager.loadKDString("处理", "TaxTsateDeclareList2Plugin_9", "taxc-tsate-formplugin", new Object[0])));
                }

            } else {
                operationColItems.get(0).setVisible(false);
            }
            // The second item shows only when the declaration has an INIT or SELECTED pop-up and
            // is not yet declared.
            operationColItems.get(1).setVisible(ifCacheExistDialogStatus(Long.parseLong(sbbId)) && !"declared".equals(declarestatus));
        } else if ("riskcontent".equals(columnDesc.getKey())) {
            if ("normal".equals(e.getFormatValue())) {
                // A 'normal' risk value gets no link.
                e.getNoLinkKey().add("riskcontent");
            }
        } else if ("noticeflag".equals(columnDesc.getKey())) {
            // The notice item shows only for ids listed in the noticeflag cache.
            boolean showflag = getNoticeFlag(data.getLong("id"));
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            operationColItems.get(0).setVisible(showflag);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list is refreshed after any child form closes with a callback, whether or not the
        // pop-up returned data.
        BillList billList = this.getView().getControl("billlistap");
        if (closedCallBackEvent.getActionId().equals(CLOSECALLBACK_DIALOG)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                billList.refresh();
                return;
            }
        }
        billList.refresh();
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // Registers this plugin as the F7 listener of filtercontainerap each time an F7 select
        // fires.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    private void refreshStatus(ListSelectedRowCollection selectedRows) {
        // Sends one job message per selected declaration that has a running ZLSB, ZLJK or YYJK
        // record, choosing the message key from the declaration and record state.
        List<Long> selectDeclaredRows = new ArrayList<>();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            Object[] selectPrimaryKeys = selectedRows.getPrimaryKeyValues();
            selectDeclaredRows = Arrays.stream(selectPrimaryKeys).map(pk -> (Long) pk).collect(Collectors.toList());
        }
        DynamicObjectCollection records = TsateDeclareRecordBusiness.queryAllRunningRecordByTimeOrSbbid(
                TaskConstant.TASK_REFRESH_TIMEOUT, TaskConstant.TASK_REFRESH_BEFORTIMEOUT,
                Arrays.asList(ExecuteTypeEnums.ZLSB, ExecuteTypeEnums.ZLJK, ExecuteTypeEnums.YYJK),
                selectDeclaredRows);
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        List<Long> runningSbbids = records.stream().map(record -> record.getLong("sbbid")).collect(Collectors.toList());
        List<DynamicObject> dynamicObjects = DeclarationMainFormBusniess.queryByIdsNotThrowEx(runningSbbids);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Map<String, DynamicObject> recordMap = records.stream().filter(record -> StringUtils.isNotBlank(record.getString("sbbid")))
                .collect(Collectors.toMap(record -> record.getString("sbbid"), Function.identity(), (key1, key2) -> key2));
        TsateCommonConfig config = TsateCommonConfig.getInstance();
        for (DynamicObject mainObj : dynamicObjects) {
            DynamicObject recordObj = recordMap.get(mainObj.getString("id"));
            if (recordObj == null) {
                continue;
            }
            // A new JSONObject is built per declaration so keys such as relationid from one
            // message never carry into the next.
            Map<String, Object> customMap = new JSONObject();
            //构建消息id
            customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            customMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            //依据实例区分是申报还是查询
            customMap.put("isQuery", true);

            customMap.put("businessId", mainObj.getString("id"));

            Long orgId = mainObj.getLong("org.id");
            String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(mainObj);
            // Declarations whose org and type have no configured supplier send nothing.
            SupplierEnum supplier = config.getSupplier(orgId, DeclareTypeEnum.valueOfCode(declareType));
            if (supplier != null) {
                String sbStatus = mainObj.getString("declarestatus");
                String kkStatus = mainObj.getString("paystatus");
                // 当前为同一报且为中间商为市银的需要传递通用申报表id
                if (("qtsf_tysbb".equals(declareType) || "qtsf_fsstysbb".equals(declareType)) && SupplierEnum.SZYH == supplier) {
                    // relationid is set only when dealTysbb finds a counterpart declaration that
                    // is also on the SZYH channel.
                    DynamicObject tysbbDeclare = dealTysbb(mainObj);
                    if (tysbbDeclare != null) {
                        customMap.put("relationid", tysbbDeclare.getLong("id"));
                    }
                }
                try {
                    // A declared but unpaid declaration on CLOUDCC or SZYH is sent as a ZLJK job
                    // whatever the running record's own type; e.g. 'declared', 'unpaid' and
                    // supplier SZYH give key ZLJK and skip the generic send.
                    if (StringUtils.equals(sbStatus, "declared") && StringUtils.equals(kkStatus, "unpaid")) {
                        if (SupplierEnum.CLOUDCC == supplier || SupplierEnum.SZYH == supplier) {
                            customMap.put("key", ExecuteTypeEnums.ZLJK.getKey());
                            customMap.put("recordid", recordObj.getLong("id"));
                            JobUtils.sendMessage(customMap);
                            continue;
                        }
                    }
                    //其他直连的任务
                    String executeType = recordObj.getString("executetype");
                    customMap.put("recordid", recordObj.getLong("id"));
                    // Otherwise the message key is derived from the running record's executetype.
                    customMap.put("key", ExecuteTypeEnums.getKeyByExecuteType(executeType));
                    JobUtils.sendMessage(customMap);
                } catch (Exception e) {
                    // A failed send is logged with the record id and the loop moves on to the next
                    // declaration.
                    LOGGER.error("刷新状态发送消息失败：" + recordObj.getLong("id"), e);
                }
            }
        }
    }

    private void showTargetForm(Long pkId, String formId, String caption, Map<String, Object> customParams) {
        // Default overload registers the commonclose callback, so closing the form refreshes the
        // list through closedCallBack.
        showTargetForm(pkId, formId, caption, customParams, true);
    }

    /**
     * 打开other form
     */
    private void showTargetForm(Long pkId, String formId, String caption, Map<String, Object> customParams, boolean callback) {
        // Opens the record read-only as a modal child of this page; the caption is set only when
        // not blank and custom params only when non-null.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(formId);
        if (StringUtils.isNotBlank(caption)) showParameter.setCaption(caption);
        if (callback) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "commonclose");
            showParameter.setCloseCallBack(closeCallBack);
        }
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(pkId);
        if (customParams != null)
            showParameter.setCustomParams(customParams);
        this.getView().showForm(showParameter);
    }


    protected void showTip(String title, List<String> details) {
        // A single detail is shown as an error notification; none or several open the
        // bos_operationresult modal with the title and the list.
        if (details == null) details = Collections.EMPTY_LIST;

        if (details.size() == 1) {
            getView().showErrorNotification(details.get(0));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(true);
            // 操作（如：变更、安全分组……）结果
            parameters.setCaption(ResManager.loadKDString("业务提示", "TaxTsateDeclareList2Plugin_10", "taxc-tsate-formplugin", new Object[0]));
            parameters.setCustomParam("operateName", "");
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", details);
            this.getView().showForm(parameters);
        }

    }

    private List<Long> getOrgListHasPermission() {
        // Returns permitted org ids only when the user lacks all-org permission; with all-org
        // permission or a null result it returns an empty list, which is why callers check
        // ifHasAllPermission first.
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()) {
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
            if (CollectionUtils.isEmpty(col)) return orgIds;
            for (DynamicObject obj : col) {
                orgIds.add(obj.getLong("id"));
            }
        }
        return orgIds;
    }

    private boolean ifHasAllPermission() {
        // Reads the all-org flag from the same permission lookup that getOrgListHasPermission
        // uses.
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        return hasPermOrgs.hasAllOrgPerm();
    }

    private List<String> getTemplateTypeList() {
        // Copies the configured declare type ids into a list used as an 'in' filter value and as
        // the combo source; order follows the set's iteration.
        Set<String> set = TsateChannelBusiness.getAllDeclareTYpeIdFromBaseConfig();
        List<String> list = new ArrayList<>(20);
        list.addAll(set);
        return list;
    }


    /**
     * 申报结果信息处理
     */
    private void dealSjfkxx() {
        // Only the focused row is used even when several are selected; nothing happens if no sign
        // info or no sjfkxx_tag is found.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // 检测列表勾选情况
        if (list == null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareList2Plugin_11", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        Object sbbId = billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // 查询申报签署信息
        DynamicObject[] fkxx = TsateSignInfoBusiness.queryBySbbid(String.valueOf(sbbId));
        if (fkxx != null && fkxx.length > 0) {
            // 获取数据反馈结果
            String sjfkxx = fkxx[0].getString("sjfkxx_tag");
            if (EmptyCheckUtils.isNotEmpty(sjfkxx)) {
                // The sjfkxx_tag JSON must contain a taxRefundRsp map, whose taxRefundUrl is then
                // opened; other feedback content opens nothing.
                Map<String, Object> returnMap = JsonUtil.fromJson(sjfkxx, Map.class);
                if (returnMap != null && returnMap.get("taxRefundRsp") != null) {
                    // 跳转退税页面
                    Map<String, Object> taxRefundRsp = (Map<String, Object>) returnMap.get("taxRefundRsp");
                    String taxRefundUrl = String.valueOf(taxRefundRsp.get("taxRefundUrl"));
                    this.getView().openUrl(taxRefundUrl);
                }
            }
        }
    }

    private void dealSjtc(Long declareId) {
        // Opens the tsate_dynamic_popup_qxy modal for one declaration: INIT opens it in add mode,
        // SELECTED or USED in edit mode, and any other status or a missing entry shows a tip
        // instead.
        Map<Long, PoppupStatusEnum> statusMap = TasteDeclarePopupBusiness.querySbPopupStatus(Collections.singletonList(declareId));
        // 检测是否存在弹窗信息，存在则跳转
        PoppupStatusEnum status = statusMap.get(declareId);
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        if (PoppupStatusEnum.INIT == status) {
            param.setStatus(OperationStatus.ADDNEW);
        } else if (PoppupStatusEnum.SELECTED == status || PoppupStatusEnum.USED == status) {
            param.setStatus(OperationStatus.EDIT);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该申报表不存在弹窗设置，请刷新界面。", "TaxTsateDeclareList2Plugin_26", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        // The CLOSECALLBACK_DIALOG action lets closedCallBack refresh the list when the pop-up
        // closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_DIALOG);
        param.setCloseCallBack(closeCallBack);
        param.setFormId("tsate_dynamic_popup_qxy");
        param.getOpenStyle().setShowType(ShowType.Modal);
        customParams.put("sbbid", declareId.toString());
        param.setCustomParams(customParams);
        this.getView().showForm(param);
    }

    private DynamicObject dealTysbb(DynamicObject declare) {
        // Finds the counterpart general declaration for the same org: a qtsf_fsstysbb declaration
        // looks for qtsf_tysbb, any other type looks for qtsf_fsstysbb, with billstatus C,
        // declaretype not '0' and status not declared.
        try {
            if (declare == null) {
                return null;
            }
            DynamicObject org = declare.getDynamicObject("org");
            Date skssqq = declare.getDate("skssqq");
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
            QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
            QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
            String declareType = DeclarationMainFormBusniess.getDeclareTypeByModel3(declare);
            QFilter typeFilter;
            if ("qtsf_fsstysbb".equals(declareType)) {
                typeFilter = new QFilter("type", "=", "qtsf_tysbb");
            } else {
                typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
            }

            // The counterpart period must lie inside the source period: it starts on or after the
            // source start and ends on or before the source end.
            QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));

            QFilter declareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
            // loadSingle yields one matching record; it is kept only if its channel number equals
            // the SZYH code.
            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, declareStatusQfilter});
            if (tysbDeclare == null) {
                return null;
            }
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if (channelObj == null) {
                return null;
            }
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            if (!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                return null;
            }
            return tysbDeclare;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("合并处理失败", "TaxTsateDeclareList2Plugin_27", "taxc-tsate-formplugin", new Object[0]));
            return null;
        }
    }

    private void openNotice(Long sbbid) {
        // Shows the deal log of the record matching the declaration's current status in
        // tsate_msg_yjbs without a close callback; if the declaration, record or log is missing, a
        // tip asks the user to refresh.
        DynamicObject declareMain = DeclarationMainFormBusniess.queryOneByIdNotThrowEx(sbbid);
        if (declareMain == null) return;

        DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareMain.getString("declarestatus"));
        DynamicObject obj = TsateDeclareRecordBusiness.getRecordBySbbid(sbbid, declareStatus);
        if (obj != null) {
            String log = obj.getString("deallog");
            if (kd.bos.util.StringUtils.isNotEmpty(log)) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("channel", getPageCache().get("current_channel"));
                // The tax number is passed blank here, unlike in the status link handlers.
                customParams.put("nsrsbh", "");
                showTargetForm(obj.getLong("id"), "tsate_msg_yjbs", null, customParams, false);
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息，请刷新界面", "TaxTsateDeclareList2Plugin_28", "taxc-tsate-formplugin", new Object[0]));

    }

    private void btnSetting(List<Long> orgIds) {
        // All five buttons start hidden and are switched on if any filtered org qualifies, so a
        // flag only ever moves from false to true across orgs.
        Map<String, Boolean> btnConfig = new HashMap<>(8);
        btnConfig.put(BTN_CANCELYYJK, false);
        btnConfig.put(BTN_YYJK, false);
        btnConfig.put(BTN_REFRESH_ZWY, false);
        btnConfig.put(BTN_SZYH, false);
        btnConfig.put(BTN_UNDO, false);

        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        // Orgs missing from the returned map are not considered at all.
        Map<Long, Long> orgTopTaxOfficeIds = cfg.getTopTaxofficeId(orgIds);


        for (Map.Entry<Long, Long> item : orgTopTaxOfficeIds.entrySet()) {
            Long orgId = item.getKey();
            Long topTaxOfficeId = item.getValue();
            Set<SupplierEnum> suppliers = cfg.getAllSupplier(orgId);

            if (TAXOFFICE_ID_ZHEJIANG.equals(topTaxOfficeId) && suppliers.contains(SupplierEnum.ZWY)) {
                btnConfig.put(BTN_CANCELYYJK, true);
                btnConfig.put(BTN_YYJK, true);
            }
            // The supported sync-cancel suppliers are looked up only until some org has turned the
            // refresh button on.
            if (!btnConfig.get(BTN_REFRESH_ZWY)) {
                Set<SupplierEnum> syncStatusSupports = new SyncCancelStatusServiceImpl().getSupportSuppliers();
                for (SupplierEnum itemSupplier : suppliers) {
                    if (syncStatusSupports.contains(itemSupplier)) {
                        btnConfig.put(BTN_REFRESH_ZWY, true);
                        break;
                    }
                }
            }
            // SZYH or CLOUDCC enables BTN_SZYH; YZF or GXSJ enables BTN_UNDO.
            if (suppliers.contains(SupplierEnum.SZYH) || suppliers.contains(SupplierEnum.CLOUDCC))
                btnConfig.put(BTN_SZYH, true);

            if (suppliers.contains(SupplierEnum.YZF) || suppliers.contains(SupplierEnum.GXSJ)) {
                btnConfig.put(BTN_UNDO, true);
            }

        }
        Set<String> hidden = new HashSet<>(8);
        Set<String> show = new HashSet<>(8);

        for (Map.Entry<String, Boolean> entry : btnConfig.entrySet()) {
            if (entry.getValue()) {
                show.add(entry.getKey());
            } else {
                hidden.add(entry.getKey());
            }
        }

        // Hidden and shown keys are applied in two batch setVisible calls, each skipped when its
        // set is empty.
        if (hidden.size() > 0)
            getView().setVisible(false, hidden.toArray(new String[0]));
        if (show.size() > 0)
            getView().setVisible(true, show.toArray(new String[0]));
    }

    private int cacheDialogStatus(List<Long> declareIds) {
        // Stores ids whose pop-up status is INIT or SELECTED as a pipe-delimited string, e.g. ids
        // 7 and 9 give '|7|9|'; USED and other states are left out. Returns how many statuses were
        // looked up.
        StringBuilder sb = new StringBuilder("|");
        Map<Long, PoppupStatusEnum> dialogDeclareStatus = TasteDeclarePopupBusiness.querySbPopupStatus(declareIds);
        for (Map.Entry<Long, PoppupStatusEnum> kv : dialogDeclareStatus.entrySet()) {
            Long sbbid = kv.getKey();
            PoppupStatusEnum status = kv.getValue();
            if (PoppupStatusEnum.INIT != status && PoppupStatusEnum.SELECTED != status) continue;
            sb.append(sbbid).append("|");
        }
        getPageCache().put("dialogstatus", sb.toString());
        return dialogDeclareStatus.size();
    }

    private boolean ifCacheExistDialogStatus(Long declareId) {
        String cacheValue = getPageCache().get("dialogstatus");
        if (StringUtil.isBlank(cacheValue)) return false;
        // Wrapping the id in pipes avoids partial matches: '|7|' is not found in '|17|'.
        String compare = "|" + declareId + "|";
        return cacheValue.contains(compare);
    }

    private int cacheZwySpecialDialog(List<String> declareIds) {
        // Caches the sbbids of sign-info rows with a non-empty sjfkxx_tag in the same '|id|'
        // format under zwydialogstatus; an id matched by several rows appears several times, which
        // the contains check tolerates.
        DynamicObject[] dyns = TsateSignInfoBusiness.queryBySbbidsDescModifytime(declareIds);
        StringBuilder sb = new StringBuilder("|");
        for (DynamicObject dyn : dyns) {
            if (!EmptyCheckUtils.isEmpty(dyn.getString("sjfkxx_tag"))) {
                String sbbid = dyn.getString("sbbid");
                sb.append(sbbid).append("|");
            }
        }
        getPageCache().put("zwydialogstatus", sb.toString());
        return dyns.length;
    }

    private boolean ifCacheExistZwySpecialDialog(String declareId) {
        // A blank or missing zwydialogstatus value means no row is flagged.
        String sbbids = getPageCache().get("zwydialogstatus");
        if (StringUtil.isBlank(sbbids)) return false;
        String compare = "|" + declareId + "|";
        return sbbids.contains(compare);
    }

    private int cacheNoticeFlag(List<Long> declareList) {
        // Flags a declaration when its newest ZLSB record whose execute status matches the
        // declaration's status has a non-empty deal log; declarations with no mapped execute
        // status or no records stay unflagged.
        List<String> declareIds = declareList.stream().map(id -> id + "").collect(Collectors.toList());
        List<DynamicObject> declares = DeclarationMainFormBusniess.queryByIdsNotThrowEx(declareList);
        if (CollectionUtils.isEmpty(declareIds)) return 0;

        DynamicObject[] records = TsateDeclareRecordBusiness.loadBySbbIdsAndExecuteType(declareIds, ExecuteTypeEnums.ZLSB);
        // Returns 0 without writing the cache when no ZLSB record exists for the page.
        if (records == null || records.length == 0) return 0;


        // Records are grouped by their sbbid string so each declaration's candidates are found by
        // its id.
        Map<String, List<DynamicObject>> recordsMap = new HashMap<>(64);
        for (DynamicObject recordDyn : records) {
            String sbbid = recordDyn.getString("sbbid");
            List<DynamicObject> declareRecords = recordsMap.computeIfAbsent(sbbid, k -> new ArrayList<>(8));
            declareRecords.add(recordDyn);
        }
        Map<Long, Boolean> declareNoticeFlag = new HashMap<>(64);
        for (DynamicObject declareDyn : declares) {
            Long declareId = declareDyn.getLong("id");
            DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareDyn.getString("declarestatus"));
            ExecuteStatusEnum executeStatus = TsateDeclareRecordBusiness.getExecuteStatusByDeclareStatus(declareStatus);
            if (executeStatus == null) continue;
            List<DynamicObject> declareRecords = recordsMap.get(declareId + "");
            if (declareRecords == null) continue;

            DynamicObject selectRecord = null;
            for (DynamicObject filterDeclareDyn : declareRecords) {
                ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfId(filterDeclareDyn.getLong("tasktype.id"));
                if (ExecuteTypeEnums.ZLSB != executeType) continue;
                String recordStatus = filterDeclareDyn.getString("executestatus");
                Date createTime = filterDeclareDyn.getDate("createtime");
                // Among matching records the latest createtime wins; e.g. records created at T1 <
                // T2 select the T2 one, and equal times keep the first found.
                if (executeStatus.getCode().equals(recordStatus)) {
                    if (selectRecord == null) {
                        selectRecord = filterDeclareDyn;
                        continue;
                    }
                    Date selectCreateTime = selectRecord.getDate("createtime");
                    if (selectCreateTime.before(createTime)) {
                        selectRecord = filterDeclareDyn;
                    }
                }
            }
            if (selectRecord != null) {
                String log = selectRecord.getString("deallog");
                declareNoticeFlag.put(declareId, StringUtil.isNotEmpty(log));
            } else {
                declareNoticeFlag.put(declareId, false);
            }
        }
        // Only true flags are written, in the '|id|' format that getNoticeFlag reads.
        StringBuilder sb = new StringBuilder("|");
        for (Map.Entry<Long, Boolean> item : declareNoticeFlag.entrySet()) {
            if (item.getValue()) {
                sb.append(item.getKey()).append("|");
            }
        }
        getPageCache().put("noticeflag", sb.toString());
        // Returns the number of ids on the page, not the number flagged.
        return declareList.size();
    }

    private boolean getNoticeFlag(Long declareId) {
        String cacheIds = getPageCache().get("noticeflag");
        if (StringUtil.isBlank(cacheIds)) return false;
        // Matches the pipe-wrapped id so one id cannot be found inside another.
        String key = "|" + declareId + "|";
        return cacheIds.contains(key);
    }

}
