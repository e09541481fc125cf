/*
 * Backs the declaration-voucher list. It rewrites tax-period filters and limits the org filter and
 * its picker to taxpayer orgs the user may see, defaulting to the current org when allowed.
 * Toolbar operations do the following: download attachments of the selected rows, open the
 * direct-download or upload dialogs, and on refresh resend query tasks for in-progress declaration
 * records through a dispatched business service. The "clear" operation deletes the selected rows
 * after it runs and then refreshes. The download helper is created lazily and shared by batch
 * download and the confirm callback.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.tool.DownloadAttachmentFileHelper;

/**
 *
 * <p>
 *     申报凭证下载列表界面插件
 * </p>
 *
 */
public class SbpzDownloadPlugin extends AbstractListPlugin implements IConfirmCallBack {
    private final static Log logger = LogFactory.getLog(SbpzDownloadPlugin.class);
    public static final String TOOLBARID = "toolbarap";
    public static final String BILLLISTID = "billlistap";
    public static final String TSATE_SBPZ_ADMIN = "tsate_sbpz_admin";
    /**
     * Only processing declaration records from these two channels are re-queried when the list is
     * refreshed.
     */
    public static final List<String> SBPZ_REFRESH_CHANNEL_CODES = Arrays.asList(SupplierEnum.ZWY.getCode(), SupplierEnum.QXY.getCode());

    /**
     * Stays null until getDownloadAttachmentFile first runs, which happens on a batch download or
     * a confirmed continue-download.
     */
    public DownloadAttachmentFileHelper downloadFileHelper;
    /**
     * Permission item id handed both to the download helper and to the temp-file permission cache
     * for every single-file download.
     */
    public static final String DOWNLOAD_PZ_PERMISSION = "28T/6NDH==F3";

    @Override
    public void registerListener(EventObject e) {
        // Only toolbar clicks are registered here; the operations they trigger reach this plugin
        // through beforeDoOperation and afterDoOperation.
        this.addItemClickListeners(TOOLBARID);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only filters whose property is skssqq are touched, and an upper bound "<" is moved to
        // the period end. For example, skssqq >= X and skssqq < Y becomes skssqq >= X and skssqz <
        // Y, so a row matches only when its whole period lies in the range.
        List<QFilter> qFilterList = e.getQFilters()
                .stream().filter(item -> "skssqq".equals(item.getProperty())).collect(Collectors.toList());
        qFilterList.forEach(item -> {
            //skssqq的“<”条件改为按skssqz过滤
            if ("<".equals(item.getCP())) {
                item.__setProperty("skssqz");
            } else {
                // For a filter that is not itself "<", its nested conditions are checked and only
                // nested "<" conditions on skssqq are redirected; other properties and operators
                // keep their meaning.
                item.getNests(true).forEach(nest -> {
                    if ("<".equals(nest.getFilter().getCP()) && "skssqq".equals(nest.getFilter().getProperty())) {
                        nest.getFilter().__setProperty("skssqz");
                    }
                });
            }

        });

        // The base call runs after the rewrite so the list query is built from the changed
        // filters.
        super.setFilter(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        long orgId = RequestContext.get().getOrgId();
        // Permitted orgs come from the user's permission on the voucher entity. When the result is
        // empty or grants every org, the full org list from OrgServiceHelper is used instead.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", TSATE_SBPZ_ADMIN, "47150e89000000ac", RequestContext.get().getCurrUserId());
        List<Long> orgList = new ArrayList<>();
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            orgList = hasPermOrgResult.getHasPermOrgs();
        } else {
            DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
            if (!CollectionUtils.isEmpty(objs)) {
                orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            }
        }
        if (!CollectionUtils.isEmpty(orgList)) {
            // The list is narrowed in place to taxpayer orgs, disabled taxpayers included, so the
            // default never points at a non-taxpayer org.
            orgList = excludeByTaxPayer(orgList, true);
        }
        //首选当前上下文组织
        if (!CollectionUtils.isEmpty(orgList)) {
            // The current request org is preferred when it survived the narrowing; otherwise the
            // first remaining id is used. An empty list leaves the filter without a default.
            if (orgList.contains(orgId)) {
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(orgId));
            } else {
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(orgList.get(0)));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every branch matches on both the operation class and its key. Any other operation falls
        // through untouched and is not cancelled.
        if ((args.getSource() instanceof Donothing) && "xzpz".equals(((Donothing) args.getSource()).getOperateKey())) {
            BillList billlist = this.getControl(BILLLISTID);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // With no selected row, a tip is shown and the method returns before any attachment
            // lookup.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "SbpzDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            List<Object> pkIds = new ArrayList<>(list.size());
            for (ListSelectedRow row : list) {
                Object pkId = row.getPrimaryKeyValue();
                pkIds.add(pkId);
            }
            // Paths are read from the attachmentpanelap panel of each selected voucher. If the
            // selected records have no attachments, a tip is shown and nothing is downloaded.
            List<String> urls = FileUploadUtils.getFilePaths(TSATE_SBPZ_ADMIN, pkIds, "attachmentpanelap", false);
            if (CollectionUtils.isEmpty(urls)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前申报没有附件，请重新选择", "SbpzDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            downloadPZAttachments(urls);
        } else if ((args.getSource() instanceof Donothing) && "zlxz".equals(((Donothing) args.getSource()).getOperateKey())) {
            // The direct-download dialog is modal. Its close callback id "zlxz" makes
            // closedCallBack show a submission notice.
            FormShowParameter formshowParameter = new FormShowParameter();
            formshowParameter.setFormId("tsate_sbpz_zlxz");
            formshowParameter.setCaption(ResManager.loadKDString("直连下载", "SbpzDownloadPlugin_1",
                    "taxc-tsate-formplugin", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "zlxz"));
            getView().showForm(formshowParameter);
        } else if ((args.getSource() instanceof Donothing) && "scpz".equals(((Donothing) args.getSource()).getOperateKey())) {
            // Opens a new voucher bill modally. The close id "close" makes closedCallBack refresh
            // the list.
            BillShowParameter formshowParameter = new BillShowParameter();
            formshowParameter.setFormId(TSATE_SBPZ_ADMIN);
            formshowParameter.setCaption(ResManager.loadKDString("上传凭证", "SbpzDownloadPlugin_0",
                    "taxc-tsate-formplugin", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            getView().showForm(formshowParameter);
        } else if ((args.getSource() instanceof Refresh) && "refresh".equals(((Refresh) args.getSource()).getOperateKey())) {
            // Maps task-type numbers to localized labels. The keys also serve as the tasktype
            // filter below, so only these four task types are re-queried.
            Map<String, String> executetypeMap = new HashMap<>();
            executetypeMap.put("KKJT", ResManager.loadKDString("扣款记录", "SbpzDownloadPlugin_8",
                    "taxc-tsate-formplugin", new Object[0]));
            executetypeMap.put("SBJT", ResManager.loadKDString("申报记录", "SbpzDownloadPlugin_9",
                    "taxc-tsate-formplugin", new Object[0]));
            executetypeMap.put("SBBFILE", ResManager.loadKDString("申报表文件", "SbpzDownloadPlugin_11",
                    "taxc-tsate-formplugin", new Object[0]));
            executetypeMap.put(ExecuteTypeEnums.WSPZ.getExecuteType(), ResManager.loadKDString("申报凭证", "SbpzDownloadPlugin_12",
                    "taxc-tsate-formplugin", new Object[0]));

            //对执行中的申报记录重新发送查询任务
            DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record",
                    "id,org,sbqj,executetype,tasktype,declarechannel,type,skssqq,skssqz,taxtype.number",
                    new QFilter[]{new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode())
                            .and("declarechannel.number", "in", SBPZ_REFRESH_CHANNEL_CODES)
                            .and("tasktype.number", "in", new ArrayList<>(executetypeMap.keySet()))});
            // Each matching record produces its own query task; records are sent one by one, not
            // in a batch.
            if (executerecords != null) {
                for (DynamicObject e : executerecords) {
                    Map<String, Object> paramMap = new HashMap<>();
                    // The tax org row for the record's org supplies the unified social credit code
                    // sent as nsrsbh.
                    DynamicObject taxorg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "unifiedsocialcode",
                            new QFilter[]{new QFilter("id", "=", ((DynamicObject) e.get("org")).get("id"))});
                    paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                    // The declaration period is reduced to its month and parsed back, so any day
                    // within it is sent as the first of that month. A record whose month string is
                    // null or empty is skipped and gets no task.
                    String month = DateUtils.formatMonth((Date) e.get("sbqj"));
                    if (month == null || "".equals(month)) {
                        continue;
                    }
                    Date date = DateUtils.stringToDate(month, "yyyy-MM");
                    String sbqj = DateUtils.format(date);
                    paramMap.put("sbqj", sbqj);
                    paramMap.put("org", e.get("org.id"));
                    paramMap.put("recordid", e.get("id"));
                    //传入skssq时间范围
                    paramMap.put("skssqq", DateUtils.format(e.getDate("skssqq"),"yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(e.getDate("skssqz"), "yyyy-MM-dd"));
                    // The lowercased task-type number has three uses: the task key, the
                    // voucher-type lookup key, and the parameter name carrying the label. For
                    // example, SBJT gives key "sbjt" and a "sbjt" entry holding the
                    // declaration-record label.
                    String taskKey = e.getDynamicObject("tasktype").getString("number").toLowerCase();
                    paramMap.put("key", taskKey);
                    paramMap.put("declareTypeNumber", e.getString("type"));
                    paramMap.put("supplier", e.getDynamicObject("declarechannel").getString("number"));
                    paramMap.put("voucherType", VoucherTypeEnum.getVoucherType(e.getDynamicObject("declarechannel").getString("number"), taskKey));
                    paramMap.put(taskKey, executetypeMap.get(e.getDynamicObject("tasktype").getString("number")));
                    paramMap.put("taxtype", e.getString("taxtype.number"));
                    // Marks the dispatched task as a query for an existing record, with recordid
                    // identifying that record.
                    paramMap.put("isQuery", Boolean.TRUE);
                    sendTask(paramMap);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Clearing is handled after the operation instead of before it, and it acts on the list's
        // current selection.
        if (afterDoOperationEventArgs.getSource() instanceof Donothing && "clear".equals(((Donothing) afterDoOperationEventArgs.getSource()).getOperateKey())) {
            BillList billlist = this.getControl(BILLLISTID);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Without a selection, a tip is shown and neither delete nor refresh runs.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SbpzDownloadPlugin_5",
                        "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // Deletion goes through the standard delete operation of the voucher entity, for all
            // selected primary keys at once.
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", TSATE_SBPZ_ADMIN,
                    list.getPrimaryKeyValues());
            String message = deleteResult.getMessage();
            if (deleteResult.isSuccess()) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "SbpzDownloadPlugin_6",
                                "taxc-tsate-formplugin", new Object[0]));
            } else {
                // When the result carries no overall message, the per-item error and validation
                // messages are joined, each followed by a line separator.
                if (StringUtils.isBlank(message)) {
                    StringBuilder errMessage = new StringBuilder();
                    for (IOperateInfo operateInfo : deleteResult.getAllErrorOrValidateInfo()) {
                        errMessage.append(operateInfo.getMessage()).append(System.lineSeparator());
                    }
                    message = errMessage.toString();
                }
                this.getView().showErrorNotification(message);
            }
            // The list is refreshed whether the delete succeeded or failed, so deleted rows
            // disappear and failed ones stay visible.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Callback ids are compared case-insensitively. Only "close", from the upload dialog,
        // triggers a refresh.
        if (StringUtils.equalsIgnoreCase("close", actionId)) {
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equalsIgnoreCase("zlxz", actionId) && closedCallBackEvent.getReturnData() != null) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("申报凭证下载任务提交成功。", "SbpzDownloadPlugin_10",
                            "taxc-tsate-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        //定制化过滤
        if ("org.id".equalsIgnoreCase(fieldName) || "org.number".equalsIgnoreCase(fieldName)) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", TSATE_SBPZ_ADMIN, "47150e89000000ac", RequestContext.get().getCurrUserId());
            List<Long> orgList = new ArrayList<>();
            QFilter qFilter = null;
            // With partial permission, the permitted orgs are narrowed to taxpayer orgs, disabled
            // ones included. If nothing remains, the filter is "id in" an empty list.
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                orgList = hasPermOrgResult.getHasPermOrgs();
                if (!CollectionUtils.isEmpty(orgList)) {
                    //包含未启用的纳税人
                    orgList = excludeByTaxPayer(orgList, true);
                }
                qFilter = new QFilter("id", "in", orgList);
            } else {
                // With full permission, or no permission result, the picker offers every taxpayer
                // org, including disabled ones.
                List<Long> ids = filterByIsTaxpayer(true);
                qFilter = new QFilter("id", "in", ids);
            }
            if (qFilter != null) {
                args.getQfilters().add(qFilter);
            }
        }
        // The channel picker is asked to also list disabled channels, so records from disabled
        // channels can still be filtered.
        if ("tsate_channel".equals(args.getRefEntityId())) {
            args.addCustomParam("isshowdisabled", "true");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The skssqq column shows the whole tax period as "start-end", each date in the Chinese
        // year-month-day pattern from DateUtils. The skssqz value is read from the same row.
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), new DateUtils().yyyymmddChinese());
            String skssqz = DateUtils.format(data.getDate("skssqz"), new DateUtils().yyyymmddChinese());
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    /**
     * @param orgList
     * @param isIncludeDisabled 纳税人是否包含未启用 true 包含 false 不包含
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList, boolean isIncludeDisabled) {
        // Modifies the given list in place and returns it, so callers see the narrowed list
        // through either reference. Each element is checked by a linear contains.
        List<Long> orgIds = filterByIsTaxpayer(isIncludeDisabled);
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }

    /**
     * @param isIncludeDisabled 纳税人是否包含未启用 true 包含 false 不包含
     */
    private static List<Long> filterByIsTaxpayer(boolean isIncludeDisabled) {
        // Always requires istaxpayer. The status "1" condition is added only when disabled
        // taxpayers are excluded.
        QFilter qFilter = new QFilter("istaxpayer", "=", true);
        if (!isIncludeDisabled) {
            qFilter.and(new QFilter("status", "=", "1"));
        }
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id",
                new QFilter[]{qFilter});
        // Org ids are read through the alias "id". An empty query result gives a new empty list
        // instead of null.
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    private void sendTask(Map<String, Object> params) {
        // The params map is passed as the single argument of doCustomService on MessageSendPlugin
        // in the taxc tsate app. Any result is ignored.
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer to the "continue_download" prompt is forwarded to the helper. Other
        // prompts and answers are ignored.
        if ("continue_download".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            getDownloadAttachmentFile().continueDownload(e);
        }
    }

    private DownloadAttachmentFileHelper getDownloadAttachmentFile() {
        // Created on first use and bound to this plugin and the download permission item; later
        // calls reuse the same instance.
        if (downloadFileHelper == null) {
            downloadFileHelper = new DownloadAttachmentFileHelper(this, DOWNLOAD_PZ_PERMISSION);
        }
        return downloadFileHelper;
    }

    protected void downloadPZAttachments(List<String> urls) {
        // Up to ten paths are downloaded one at a time. Eleven or more go to the batch helper,
        // which is given no paths and works from the plugin it was built with.
        if (urls.size() <= 10) {
            for (String url : urls) {
                downloadSingleAttachement(url);
            }
            getView().showSuccessNotification(
                    ResManager.loadKDString("下载附件成功", "SbpzDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
        } else {
            try {
                getDownloadAttachmentFile().batchDownloadAttachmentFiles();
            } catch (Throwable e) {
                logger.error("SbpzDownloadPlugin.beforeDoOperation error:" + e.getMessage(), e);
                for (String url : urls) {
                    downloadSingleAttachement(url);
                }
                getView().showSuccessNotification(
                        ResManager.loadKDString("下载附件成功", "SbpzDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 下载单个附件
     */
    protected void downloadSingleAttachement(String url) {
        // Empty or null paths are skipped silently; exceptions in the steps below are logged and
        // not rethrown.
        if (StringUtils.isEmpty(url)) {
            return;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream fis = null;
        try {
            String fileName = FileUploadUtils.extractFileName(url);
            // The storage path is everything after "?path=", so "x?path=/a/b.pdf" yields
            // "/a/b.pdf". Without the marker, indexOf gives -1 and the substring starts at index
            // 5.
            int startIndex = url.indexOf("?path=") + "?path=".length();
            String path = url.substring(startIndex);
            fis = service.getInputStream(path);
            // The stream is copied into the temp-file cache under a URL kept for 2 * 60 * 60 =
            // 7200 seconds.
            String tempUrl = tempFileCache.saveAsFullUrl(fileName, fis, 2 * 60 * 60);
            this.getView().download(tempUrl);
            // The temp URL is recorded with this app, entity and permission item, so the later
            // fetch of that URL can be checked against the download permission.
            kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils.putTempFilePermissionCache(tempUrl, getView().getFormShowParameter().getServiceAppId(), TSATE_SBPZ_ADMIN, DOWNLOAD_PZ_PERMISSION);
        } catch (Exception e) {
            logger.error(ExceptionUtil.toString(e));
        } finally {
            // The stream is closed in finally whether or not the copy succeeded. A close failure
            // is only logged.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error("Failed to close input stream", e);
                }
            }
        }
    }
}
