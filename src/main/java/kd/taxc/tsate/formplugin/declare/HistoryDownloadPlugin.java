/*
 * Queues downloads of historical tax-return data for the chosen tax organizations and periods.
 * Field changes cascade through propertyChanged: the tax type narrows the payment-term options and
 * the data-type combo, and these in turn reset the default period and whether it can be edited. On
 * submit, click checks the dates, splits the range into periods and compares org-type-period keys
 * against running declare records and existing history rows. It then blocks the submit, asks for
 * confirmation, or calls doDownloadHistory. doDownloadHistory picks a channel per org, saves a
 * processing declare record per period and submits one job each, passing the page-cache
 * updateCache flag that confirmCallBack raises to 1 for a confirmed re-download.
 */
package kd.taxc.tsate.formplugin.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareHistoryBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.HistoryDownloadPeriodType;
import kd.taxc.tsate.formplugin.utils.ComboEditUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/** 
 * 历史申报数据下载界面插件
 */
public class HistoryDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	/**
	 * Line separator that joins the per-period entries in the re-download confirmation detail and
	 * the per-org entries in the failure detail.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");
	/**
	 * Tax-type numbers that a channel configuration must cover for its tax authorities to count in
	 * buildOrgs; the default taxtype set in afterCreateNewData is one of them.
	 */
	private static final String[] SUPPORT_NSRTYPES = { "zzsybnsr", "zdsybs_yd", "qysdsjb", "FR0002", "FR0003",
			"zzsxgmnsr" };

	@Override
	public void registerListener(EventObject e) {
		// The submit button is handled in click, and the org picker goes through beforeF7Select so
		// that it lists only what buildOrgs allows.
		addClickListeners("submit");
		MulBasedataEdit orgEdit = getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Without custom params no defaults are written, but the combos and the period below are
		// still refreshed.
		if (customParams != null) {
			List<Long> orgList = buildOrgs();
			if (EmptyCheckUtils.isNotEmpty(customParams.get("org"))) {
				Object orgId = customParams.get("org");
				if (!CollectionUtils.isEmpty(orgList)) {
					// The caller's org is read as a String id. If it is not among the permitted
					// orgs, the first permitted org replaces it. If none are permitted, org stays
					// unset.
					if (!orgList.contains(Long.valueOf((String) orgId))) {
						orgId = orgList.get(0);
					}
					this.getModel().setValue("org", new Object[] { orgId });// 组织
				}
			} else {
				if (!CollectionUtils.isEmpty(orgList)) {
					this.getModel().setValue("org", new Object[] { orgList.get(0) });// 组织
				}
			}
			this.getModel().setValue("taxtype", "zzsybnsr");// 增值税一般纳税人
			// The default range is the whole previous month, which passes the first-day/last-day
			// check in click.
			this.getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
			this.getModel().setValue("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1)));
		}
		// Order matters: taxlimit options first, then the data-type items, then taxperiodSetting,
		// which reads both taxlimit and declaredatatype.
		taxLimitSetting();
		setDeclareDataTypeItems();
		taxperiodSetting();
		// updateCache is 0 except while a confirmed re-download is running in confirmCallBack.
		this.getPageCache().put("updateCache", "0");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Each branch refreshes only what depends on the changed field. The data-type items are
		// rebuilt before taxperiodSetting because the period's enablement is read from
		// declaredatatype.
		if ("taxtype".equals(name)) {
			setDeclareDataTypeItems();
			taxLimitSetting();
			taxperiodSetting();
		} else if ("taxlimit".equals(name)) {
			taxperiodSetting();
		} else if ("org".equals(name)) {
			this.setDeclareDataTypeItems();
			taxperiodSetting();
		} else if ("declaredatatype".equals(name)) {
			taxperiodSetting();
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		String fieldKey = beforeF7SelectEvent.getProperty().getName();// 当前字段key
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

		if (StringUtils.equals(fieldKey, "org")) {
			List<Long> orgList = buildOrgs();
			// The picker shows only orgs returned by buildOrgs that are also enabled, so an empty
			// buildOrgs result leaves nothing to pick.
			QFilter idsFilter = new QFilter("id", "in", orgList);
			QFilter statusFilter = new QFilter("enable", "=", "1");
			formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
			formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
			formShowParameter.getCustomParams().put("orgFuncId", "40");
			formShowParameter.setCaption(ResManager.loadKDString("税务组织", "HistoryDownloadPlugin_0", "taxc-tsate-formplugin", new Object[0]));
		}
	}

	/**
	 * Starts from the user's permitted orgs, keeps only taxpayers, then keeps only orgs whose tax
	 * main record sits under a tax authority, or a descendant of one, covered by an enabled
	 * channel configuration. Returns an empty list when no channel, authority or tax main record
	 * matches.
	 */
	private List<Long> buildOrgs() {
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tsate", "tsate_declare_history", "2NV2YWY=3JS/");
		List<Long> orgList = new ArrayList<>();
		// A null permission result or an all-org permission falls back to every org from
		// OrgServiceHelper.
		if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
			orgList = hasPermOrgResult.getHasPermOrgs();
		} else {
			DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
			if (!CollectionUtils.isEmpty(objs)) {
				orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
			}
		}
		if (!CollectionUtils.isEmpty(orgList)) {
			orgList = excludeByTaxPayer(orgList);
		}

		List<String> suppliers = new ArrayList<>();
		suppliers.add(SupplierEnum.ZWY.getCode());
		suppliers.add(SupplierEnum.QXY.getCode());
		// Only channel configurations for these two suppliers and the supported tax types count.
		// getTaxorganIds returns null when none match, and isNotEmpty treats that as empty.
		List<Long> channelTaxorganIds = getTaxorganIds(suppliers, Arrays.asList(SUPPORT_NSRTYPES));
		if (CollectionUtils.isNotEmpty(channelTaxorganIds)) {
			List<Long> taxorganIds = new ArrayList<>();
			// 递归查询下级税务机关
			List<Long> childTaxauthorityByIds = getChildTaxauthorityByIds(taxorganIds, channelTaxorganIds);
			if (!CollectionUtils.isEmpty(childTaxauthorityByIds)) {
				DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main",
						"id,taxoffice,orgid", new QFilter[] { new QFilter("taxoffice.id", "in", childTaxauthorityByIds) });
				if (taxMains != null && taxMains.length > 0) {
					List<Long> orgIds = Arrays.stream(taxMains).filter(o -> o.getDynamicObject("orgid") != null)
							.map((o) -> o.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
					// retainAll keeps the permitted order and drops orgs outside the channel's
					// authorities. For example, permitted [1,2,3] with tax main orgs {3,1} leaves
					// [1,3].
					orgList.retainAll(orgIds);

					return orgList;
				} else {
					return new ArrayList<>();
				}
			}
			return new ArrayList<>();
		}
		return new ArrayList<>();
	}

	@Override
	public void click(EventObject evt) {

		Control control = (Control) evt.getSource();
		String itemKey = control.getKey();
		if ("submit".equals(itemKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			Date startDate = dataEntity.getDate("startdate");
			Date endDate = dataEntity.getDate("enddate");
			// For example, a start on the 15th is rejected, and so is an end on the 30th of a
			// 31-day month, since 30 differs from 31.
			int lastDayOfEndMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(endDate));
			int dayOfEndDate = DateUtils.getDayOfDate(endDate);
			if (DateUtils.getDayOfDate(startDate) != 1 || lastDayOfEndMonth != dayOfEndDate) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("税期起止日期请分别选择月份的第一天和最后一天。", "HistoryDownloadPlugin_1", "taxc-tsate-formplugin", new Object[0]));
				return;
			}
			DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
			DynamicObject taxtype = (DynamicObject) dataEntity.get("taxtype");
			// 按缴纳期限拆分所选税期（与提交下载时相同）
			List<Date[]> periods = DateUtils.getPeriodDate(startDate, endDate, TaxPeriodType.valueCode(dataEntity.getString("taxlimit")));
			// With no org selected, submit does nothing. When the range does not fit the term,
			// periods is empty, no key matches, and doDownloadHistory reports the mismatch.
			if (!CollectionUtils.isEmpty(orgs)) {
				// 正在下载的任务提示
				List<String> messageList = new ArrayList<>();
				// 直连下载提示
				StringBuilder detailMsg = new StringBuilder();
				List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				// 查询已存在的执行下载记录
				Map<String, String> recordMap = buildRecordMap(taxtype, orgIds);
				// 查询已存在的直连下载记录
				Map<String, String> historyMap = buildHistoryMap(taxtype, orgIds);
				for (DynamicObject org : orgs) {
					long orgId = org.getDynamicObject("fbasedataid").getLong("id");
					for (Date[] period : periods) {
						// Month bounds are taken so that the key matches the skssqq and skssqz
						// that doDownloadHistory stores for the same period.
						Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period[0]);
						Date lastDateOfMonth = DateUtils.getLastDateOfMonth(period[1]);
						// This key must match the key format built in buildRecordMap and
						// buildHistoryMap exactly: org id, tax type number, then first and last
						// day of the period as yyyy-MM-dd, joined by "_". Any change to the format
						// must be made in all three places.
						String key = orgId + "_" + taxtype.getString("number") + "_"
								+ DateUtils.format(firstDateOfMonth, "yyyy-MM-dd") + "_"
								+ DateUtils.format(lastDateOfMonth, "yyyy-MM-dd");
						// If the tax type number is not in this map, typeName is null and the
						// message shows "null".
						String typeName = TemplateTypeConstant.getNsrtypemap().get(taxtype.getString("number"));
						// A running download takes precedence over an existing history row for the
						// same key, so a period is reported under one list only.
						if (recordMap.containsKey(key)) {
							messageList.add(String.format(ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s", "HistoryDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]),
									org.getDynamicObject("fbasedataid").getString("name"),
									DateUtils.format(firstDateOfMonth, new DateUtils().yyyymmddChinese()),
									DateUtils.format(lastDateOfMonth, new DateUtils().yyyymmddChinese()), typeName));
						} else if (historyMap.containsKey(key)) {
							detailMsg.append(String.format(ResManager.loadKDString("%1$s %2$s 至 %3$s %4$s", "HistoryDownloadPlugin_2", "taxc-tsate-formplugin", new Object[0]),
									org.getDynamicObject("fbasedataid").getString("name"),
									DateUtils.format(firstDateOfMonth, new DateUtils().yyyymmddChinese()),
									DateUtils.format(lastDateOfMonth, new DateUtils().yyyymmddChinese()), typeName))
									.append(SEPARATOR);
						}
					}
				}
				// Any running task blocks the whole submit, including orgs and periods that have no
				// running task. Existing history only asks for confirmation before downloading
				// everything again.
				if (CollectionUtils.isEmpty(messageList)) {
					// isBlank accepts the StringBuilder as a CharSequence. Blank here means no
					// org-period already has history.
					if (StringUtils.isBlank(detailMsg)) {
						this.doDownloadHistory();
					} else {
						this.historyDownloadConfirmTips("downloadhistory", detailMsg.toString());
					}
				} else {
					this.dealMessage(messageList);
				}
			}
		}
	}

	/**
	 * This is reached through the ConfirmCallBackListener built in historyDownloadConfirmTips.
	 * Cancel or any other result leaves the form open with nothing submitted.
	 */
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		if (event.getResult() == MessageBoxResult.Yes) {
			if ("downloadhistory".equals(callBackId)) {
				// 确认重新下载时置位更新标记
				this.getPageCache().put("updateCache", "1");
				this.doDownloadHistory();
				// The flag is reset right after, so a later plain submit sends 0 to the jobs
				// again.
				this.getPageCache().put("updateCache", "0");
			}
		}
	}

	private void doDownloadHistory() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Date startDate = dataEntity.getDate("startdate");
		Date endDate = dataEntity.getDate("enddate");
		String taxlimitCode = dataEntity.getString("taxlimit");
		String datatype = dataEntity.getString("declaredatatype");// 申报数据方式 0期初录入 1本期新增
		TaxPeriodType taxlimit = TaxPeriodType.valueCode(taxlimitCode);
		DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
		DynamicObject taxtype = (DynamicObject) dataEntity.get("taxtype");
		List<Date[]> listPeriod = DateUtils.getPeriodDate(startDate, endDate, taxlimit);
		// getPeriodDate gives no period when the range does not fit the chosen term. Nothing is
		// saved or submitted in that case.
		if (listPeriod.size() == 0) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("税期与缴纳期限不匹配，请按缴纳期限选择可用的所属税期。", "HistoryDownloadPlugin_10", "taxc-tsate-formplugin", new Object[0]));
			return;
		}

		// 失败信息提示
		StringBuilder errorMsg = new StringBuilder();
		// 组织总数
		int orgCount = orgs.size();
		// Failures are counted per org, not per period, so orgCount minus failCount is the number
		// of orgs that had jobs submitted.
		int failCount = 0;
		if (!CollectionUtils.isEmpty(orgs)) {
			List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			// nsrsbh is looked up here. An org without a bastax_taxorg row sends null.
			Map<Long, String> orgMap = buildTaxorgMap(orgIds);
			for (DynamicObject org : orgs) {
				DynamicObject orgbasedata = org.getDynamicObject("fbasedataid");
				long orgId = orgbasedata.getLong("id");
				for (Date[] period : listPeriod) {
					Map<String, Object> paramMap = new HashMap<>(12);
					paramMap.put("nsrsbh", orgMap.get(orgId));
					Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(period[0]);
					Date lastDateOfMonth = DateUtils.getLastDateOfMonth(period[1]);
					paramMap.put("skssqq", DateUtils.format(firstDateOfMonth, "yyyy-MM-dd"));
					paramMap.put("skssqz", DateUtils.format(lastDateOfMonth, "yyyy-MM-dd"));
					paramMap.put("org", orgbasedata.getLong("id"));
					// Any other value, including null, sends the opening-entry key.
					if ("1".equals(datatype)) {// 本期新增
						paramMap.put("key", "lsxz");
					} else {
						paramMap.put("key", "qcxz");
					}
					// 根据组织获取可用的数据通道
					Set<SupplierEnum> suppliers = TsateCommonConfig.getInstance().getAllSupplier(orgId);
					DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(taxtype.getString("number"));
					// A null choice means none of the org's channels supports this data type and
					// declare type.
					SupplierEnum chooseSupplier = TsateDeclareHistoryBusiness.selectSupportSupplierFirst(suppliers, datatype, declareType);
					if (chooseSupplier == null) {
						errorMsg.append(ResManager.loadKDString("%s:组织未配置支持该申报表下载功能的通道", "HistoryDownloadPlugin_11", "taxc-tsate-formplugin", new Object[] { orgbasedata.getString("name") }))
								.append(SEPARATOR);
						failCount++;
						// 通道只与组织有关，其余税期同样失败，每个组织只计一次
						break;
					}
					// 创建申报记录
					DynamicObject[] dynamicObjects = assembleDeclareRecord(orgId, firstDateOfMonth, lastDateOfMonth,
							declareType.getCode(), datatype, chooseSupplier);
					paramMap.put("recordid", dynamicObjects[0].getLong("id"));
					paramMap.put("supplier", chooseSupplier.getCode());
					paramMap.put("type", taxtype.getString("number"));
					paramMap.put("declaredatatype", datatype);
					paramMap.put("updateCache", this.getPageCache().get("updateCache"));
					JobUtils.submitJob(paramMap);
				}
			}

			// The form closes first, so every result message goes to the parent view.
			getView().close();
			String successmsg = ResManager.loadKDString("数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。", "HistoryDownloadPlugin_3", "taxc-tsate-formplugin", new Object[0]);
			// 判断是否全部提交成功
			if (failCount == 0) {
				// 全部成功
				getView().getParentView().showSuccessNotification(successmsg);
			} else {
				// For example, 3 orgs with 1 failure shows "3 selected, 1 failed, 2 downloading".
				// When all 3 fail, only the failure count is shown.
				if (failCount == orgCount) {
					String failmsg = ResManager.loadKDString("共选择%1$s条税务组织数据，%2$s条下载失败。", "HistoryDownloadPlugin_8", "taxc-tsate-formplugin", new Object[] { orgCount, failCount });
					showCustomConfirm(failmsg, errorMsg.toString());
				} else {
					// 部分成功
					String failmsg = ResManager.loadKDString("共选择%1$s条税务组织数据，%2$s条下载失败，%3$s条数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。", "HistoryDownloadPlugin_9", "taxc-tsate-formplugin", new Object[] { orgCount, failCount, orgCount-failCount });
					showCustomConfirm(failmsg, errorMsg.toString());
				}
			}
			// Sends the actions queued on the parent view, including the notification or confirm
			// above, to the client.
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

	private void showCustomConfirm(String msg, String detail) {
		// An OK-only message with no callback, shown on the parent because this form is already
		// closed.
		MessageBoxOptions options = MessageBoxOptions.OK;
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "HistoryDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
		this.getView().getParentView().showConfirm(msg, detail, options, ConfirmTypes.Default, null, btnNameMaps);
	}

	/**
	 * 根据组织构建统一社会信用码
	 */
	private Map<Long, String> buildTaxorgMap(List<Long> orgIds) {
		// Collectors.toMap has no merge function here, so two tax-org rows for the same org raise
		// IllegalStateException.
		DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg",
				"unifiedsocialcode,org",
				new QFilter[] { new QFilter("org", "in", orgIds) });
		Map<Long, String> taxOrgMap = new HashMap<>();
		if (taxorgs != null && taxorgs.length > 0) {
			Map<Long, String> map = Arrays.stream(taxorgs).collect(
					Collectors.toMap(o -> o.getDynamicObject("org").getLong("id"), o -> o.getString("unifiedsocialcode")));
			taxOrgMap.putAll(map);
		}
		return taxOrgMap;
	}

	/**
	 * 构建已创建的历史下载执行记录
	 */
	private Map<String, String> buildRecordMap(DynamicObject taxtype, List<Long> orgIds) {
		// The processing status and the task type for the chosen data type are what assembleDeclareRecord
		// writes, so records created by this form count as running.
		QFilter qFilter = new QFilter("org", "in", orgIds)
				.and(new QFilter("type", "=", taxtype.getString("number")))
				.and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()))
				.and(new QFilter("tasktype.number", "=", "0".equals(getModel().getDataEntity().getString("declaredatatype")) ? "QCXZ" : "LSXZ"));
		DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
				MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[] { qFilter });
		Map<String, String> recordMap = new HashMap<>();
		if (records != null && records.length > 0) {
			// On a duplicate key the later record wins. click only tests whether a key is present,
			// so which id is kept does not matter there.
			Map<String, String> map = Arrays.stream(records)
					.collect(Collectors.toMap(
							o -> o.getDynamicObject("org").getString("id") + "_" + o.getString("type") + "_"
									+ DateUtils.format(o.getDate("skssqq"), "yyyy-MM-dd") + "_"
									+ DateUtils.format(o.getDate("skssqz"), "yyyy-MM-dd"),
							o -> o.getString("id"), (key1, key2) -> key2));
			recordMap.putAll(map);
		}
		return recordMap;
	}

	/**
	 * 构建已下载的历史申报数据
	 */
	private Map<String, String> buildHistoryMap(DynamicObject taxtype, List<Long> orgIds) {
		// There is no status or data-type filter, so every history row for these orgs and this tax
		// type counts as already downloaded.
		QFilter qFilter = new QFilter("org", "in", orgIds)
				.and(new QFilter("type", "=", taxtype.getString("number")));
		DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_history",
				MetadataUtil.getAllFieldString("tsate_declare_history"), new QFilter[] { qFilter });
		Map<String, String> dataMap = new HashMap<>();
		if (records != null && records.length > 0) {
			Map<String, String> map = Arrays.stream(records).collect(
					Collectors.toMap(
							o -> o.getDynamicObject("org").getString("id") + "_" + o.getString("type") + "_"
									+ DateUtils.format(o.getDate("skssqq"), "yyyy-MM-dd") + "_"
									+ DateUtils.format(o.getDate("skssqz"), "yyyy-MM-dd"),
							o -> o.getString("id"), (key1, key2) -> key2));
			dataMap.putAll(map);
		}
		return dataMap;
	}

	/**
	 * 历史申报数据下载确认提示
	 */
	private void historyDownloadConfirmTips(String key, String details) {
		// The key becomes the callback id that confirmCallBack matches, so it must stay
		// "downloadhistory".
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "HistoryDownloadPlugin_4", "taxc-tsate-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "HistoryDownloadPlugin_5", "taxc-tsate-formplugin", new Object[0]));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("已存在直连下载的记录，确认是否要重新下载？", "HistoryDownloadPlugin_6", "taxc-tsate-formplugin", new Object[0]);
		getView().showConfirm(msg, details, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
	}

	private void dealMessage(List<String> messages) {
		// A single entry goes in a notification. Two or more open the operation-result dialog,
		// which lists each org and period.
		if (messages.size() == 1) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("%s存在正在下载的任务，请勿重复操作。", "HistoryDownloadPlugin_12", "taxc-tsate-formplugin", new Object[] { messages.get(0) }));
		} else {
			FormShowParameter parameters = new FormShowParameter();
			parameters.getOpenStyle().setShowType(ShowType.Modal);
			parameters.setFormId("bos_operationresult");// 指定标识，不要变更
			parameters.setShowTitle(true);
			parameters.setCustomParam("operateName", "");// 指定标识，不要变更
			// 标题
			String title = String.format(
					ResManager.loadKDString("存在正在下载的任务，请勿重复操作。", "HistoryDownloadPlugin_7", "taxc-tsate-formplugin", new Object[0]));
			parameters.setCustomParam("title", title);// 指定标识，不要变更
			parameters.setCustomParam("errorMsg", messages);// 指定标识，不要变更
			this.getView().showForm(parameters);
		}
	}

	/**
	 * 查询已启用且为纳税人的税务组织
	 */
	private static List<Long> filterByIsTaxpayer() {
		// Returns the org ids of enabled tax orgs flagged as taxpayers, or an empty list when
		// there are none.
		DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id",
				new QFilter[] { new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1")) });
		return (CollectionUtils.isEmpty(taxOrgs)) ? (new ArrayList<>())
				: (taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList()));
	}

	private static List<Long> excludeByTaxPayer(List<Long> orgList) {
		List<Long> orgIds = filterByIsTaxpayer();
		// Removes entries from the given list in place and returns that same list.
		orgList.removeIf(s -> !orgIds.contains(s));
		return orgList;
	}

	/**
	 * 渠道申报流水数据组装
	 */
	private static DynamicObject[] assembleDeclareRecord(Long orgId, Date skssqq, Date skssqz, String declareType, String declareDataType, SupplierEnum supplier) {
		// Builds a processing declare record for one org and period, saves it, then gives it a
		// number from the code-rule service and saves it again.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
		dynamicObject.set("org", orgId);
		dynamicObject.set("skssqq", skssqq);
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());// 执行状态
		dynamicObject.set("skssqz", skssqz);
		dynamicObject.set("type", declareType);
		dynamicObject.set("billstatus","C");
		ExecuteTypeEnums taskType = ExecuteTypeEnums.LSXZ;
		// "0" maps to QCXZ and every other value to LSXZ, the same split buildRecordMap uses to
		// filter on tasktype.number.
		if ("0".equals(declareDataType)) {
			taskType = ExecuteTypeEnums.QCXZ;
		}
		dynamicObject.set("executetype", taskType.getExecuteType());
		dynamicObject.set("tasktype", taskType.getId());
		dynamicObject.set("channel", supplier.getCode());
		dynamicObject.set("declarechannel", supplier.getId());
		// The first save yields the persisted object the code rule is applied to. The second save
		// stores billno, and the caller reads the id from element 0 of its result.
		DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		dynamicObject = objs[0];

		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
		String number = codeRuleService.readNumber("tsate_declare_record", dynamicObject, null);
		dynamicObject.set("billno", number);
		return SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	}

	/**
	 * 查询未停用的通道配置中涉及的税务机关
	 *
	 * @param channels 查询指定渠道的通道配置
	 * @param nsrTypes 查询指定渠道,且存在指定企业类型涉及的税务机关
	 */
	private static List<Long> getTaxorganIds(List<String> channels, List<String> nsrTypes) {

		// Matches enabled channel configurations whose channel is in channels and whose tax types
		// include any of nsrTypes. It collects their tax authorities once each through the set.
		QFilter qFilter = new QFilter("enable", "=", "1")
				.and(new QFilter("declarechannel.number", "in", channels))
				.and(new QFilter("taxtypecopy.fbasedataid", "in", nsrTypes));
		DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel",
				"id,declarechannel,taxorgancopy", new QFilter[] { qFilter });
		Set<Long> taxorganIds = new HashSet<>();
		if (objs != null && objs.length > 0) {
			for (DynamicObject obj : objs) {
				obj.getDynamicObjectCollection("taxorgancopy").stream()
						.forEach(o -> taxorganIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
			}
			return new ArrayList<>(taxorganIds);
		}
		// Returns null rather than an empty list when no configuration matches. buildOrgs relies
		// on CollectionUtils handling null.
		return null;
	}

	/**
	 * 根据税务机关ids获取最上级税务机关集合 递归
	 */
	private static List<Long> getParentTaxauthorityById(List<Long> taxauthorityIds, List<Long> ids) {
		List<Long> tempIds = new ArrayList<>();
		QFilter qFilter = new QFilter("id", "in", ids);
		DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,parent.id",
				new QFilter[] { qFilter });
		if (objs != null && objs.length > 0) {

			for (DynamicObject obj : objs) {
				if (obj.getLong("parent.id") == 0) {
					taxauthorityIds.add(obj.getLong("id"));
				} else {
					tempIds.add(obj.getLong("parent.id"));
				}
			}
			getParentTaxauthorityById(taxauthorityIds,tempIds);
		}
		return taxauthorityIds;
	}

	/**
	 * 根据税务机关ids递归获取其自身及全部下级税务机关集合
	 */
	private List<Long> getChildTaxauthorityByIds(List<Long> ids, List<Long> taxauthorityIds) {
		// Walks down one level per call: it adds the current ids, loads their direct children and
		// recurses on them until a level has none. For example, A with children B and C, and
		// grandchild D under B, yields [A, B, C, D].
		ids.addAll(taxauthorityIds);
		QFilter qFilter = new QFilter("parent", "in", taxauthorityIds);
		List<Long> tempIds = new ArrayList<>();
		DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name",
				new QFilter[] { qFilter });
		if (objs != null && objs.length > 0) {
			for (DynamicObject obj : objs) {
				tempIds.add(obj.getLong("id"));
			}
			getChildTaxauthorityByIds(ids,tempIds);
		}
		return ids;
	}

	/**
	 * 缴纳期限设置
	 */
	private void taxLimitSetting(){
		DynamicObject dyn = (DynamicObject)getModel().getValue("taxtype");
		if (dyn == null) {
			return ;
		}
		String taxType = dyn.getString("number");
		// Narrows the taxlimit combo to the terms allowed for the selected tax type. It does
		// nothing while taxtype is empty.
		List<String> options = HistoryDownloadPeriodType.getTaxPeriodTypeCodesByTaxCode(taxType);
		ComboEdit ctl = (ComboEdit) this.getControl("taxlimit");
		ComboEditUtils.setOptions(ctl, options);
	}

	/**
	 * 设置税期的可用性
	 */
	private void taxperiodSetting(){
		String declaredatatype = (String)getModel().getValue("declaredatatype");
		// The period can be edited unless the data type is "0". A null data type counts as
		// editable.
		setDefaultPeriod(!"0".equals(declaredatatype));
	}

	/**
	 * 设置默认的税期
	 */
	private void setDefaultPeriod(boolean enableTaxPeriod){
		Date qq = null;
		Date qz = null;
		// Month: the whole previous month.
		if(getModel().getValue("taxlimit").equals("month")){
			Date lastMonth = DateUtils.addMonth(new Date(),-1);
			qq = DateUtils.getFirstDateOfMonth(lastMonth);
			qz = DateUtils.getLastDateOfMonth(lastMonth);
		}else if(getModel().getValue("taxlimit").equals("season")){
			// Season: three months back from the start of the current quarter, ending on that
			// quarter's last day, which gives the whole previous quarter.
			Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(new Date());
			qq = DateUtils.addMonth(firstDateOfSeason, -3);
			qz = DateUtils.getLastDateOfSeason(qq);
		}else{
			// For any other term the dates and the taxperiod enablement are left unchanged.
			return;
		}
		getModel().setValue("startdate",qq);
		getModel().setValue("enddate",qz);
		getView().setEnable(enableTaxPeriod, "taxperiod");
	}

	/**
	 * Rebuilds the data-type combo from the property's own items, keeping only those that the
	 * selected orgs support for the tax type. It keeps the previous value if it survives;
	 * otherwise it takes the first remaining item, or clears the value.
	 */
	public void setDeclareDataTypeItems(){

		ComboEdit declareTypeCombo = getControl("declaredatatype");
		List<ComboItem> comboItems = new ArrayList<>(2);

		List<Long> orgsFromView = getOrgsFromView();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String oldValue = dataEntity.getString("declaredatatype");
		DynamicObject taxtype = (DynamicObject) dataEntity.get("taxtype");
		// Without orgs or a tax type the combo is emptied and the value cleared.
		if (orgsFromView == null ||  orgsFromView.isEmpty() || taxtype == null) {
			declareTypeCombo.setComboItems(comboItems);
			// Setting the value between beginInit and endInit does not raise propertyChanged.
			// Callers run taxperiodSetting themselves, and updateView refreshes the field.
			getModel().beginInit();
			getModel().setValue("declaredatatype",null);
			getModel().endInit();
			getView().updateView("declaredatatype");

			return;
		}

		DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(taxtype.getString("number"));
		Set<String> declareDataType = TsateDeclareHistoryBusiness.getDeclareDataType(orgsFromView,declareType);

		// 只保留所选组织支持的申报数据方式
		List<ValueMapItem> oriComboItems = ((ComboProp) declareTypeCombo.getProperty()).getComboItems();
		// This stays true unless the old value is among the surviving items.
		boolean isChangeValue = true;
		for (ValueMapItem item : oriComboItems) {
			String value = item.getValue();
			if(!declareDataType.contains(value))
				continue;

			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(item.getName());
			comboItem.setValue(value);
			if(StringUtils.equals(oldValue,value))
				isChangeValue = false;
			comboItems.add(comboItem);
		}
		declareTypeCombo.setComboItems(comboItems);
		this.getModel().beginInit();
		// For example, an old value of "1" with only {"0"} supported switches to "0", while an old
		// value of "0" stays "0".
		if(comboItems.size() > 0){
			if(isChangeValue)
				getModel().setValue("declaredatatype",comboItems.get(0).getValue());
			else
				getModel().setValue("declaredatatype",oldValue);
		}else {
			getModel().setValue("declaredatatype",null);
		}
		this.getModel().endInit();
		this.getView().updateView("declaredatatype");
	}

	private List<Long> getOrgsFromView() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection orgs = (DynamicObjectCollection) dataEntity.get("org");
		// Maps each selected org row to its base-data id. A form with no org selected gives an
		// empty list.
		return orgs.parallelStream().map(obj -> {
			return obj.getDynamicObject("fbasedataid").getLong("id");
		}).collect(Collectors.toList());
	}
}
