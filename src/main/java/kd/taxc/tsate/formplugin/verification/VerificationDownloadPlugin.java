/*
 * Drives a dialog where the user picks tax organizations and starts a download of tax-type
 * verification information for each of them. The selectable orgs come from buildOrgs, which is
 * used both to preset the org field and to filter its F7 lookup. On OK, click refuses the whole
 * request if any chosen org already has a processing SFZHDXX declare record. Otherwise
 * doDownloadVerification runs, and for each org with a supported channel it saves a new declare
 * record and dispatches a real-time job through JobUtils.submitJob, passing the record id. The
 * dialog then closes and the parent view shows a progress notification.
 */
package kd.taxc.tsate.formplugin.verification;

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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.utils.JobUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 税费种核定信息下载插件
 * 
 */
public class VerificationDownloadPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String SEPARATOR = System.getProperty("line.separator");
	/**
	 * Supplier codes of the declare channels this download supports. They are used to find channel
	 * tax organs when building selectable orgs and to look up each org's channel before dispatch.
	 */
	private static final String[] CHANNEL = {SupplierEnum.SZYH.getCode(), SupplierEnum.GXSJ.getCode(), SupplierEnum.ZWY.getCode(), SupplierEnum.CLOUDCC.getCode()};
	private static Log logger = LogFactory.getLog(VerificationDownloadPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Only the OK button gets a click listener, and the org multi-select gets an F7 hook so
		// its lookup list matches buildOrgs.
		this.addClickListeners(new String[]{"btnok"});
		MulBasedataEdit orgEdit = this.getControl("org");
		// 注册F7监听事件
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// Without custom params nothing is preset, and the same holds when buildOrgs finds no org.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams == null) {
			return;
		}
		List<Long> orgList = buildOrgs();
		if(EmptyCheckUtils.isNotEmpty(customParams.get("org"))){
			Object orgId = customParams.get("org");
			if(CollectionUtils.isEmpty(orgList)){
				return;
			}
			// A passed org is kept only when it is selectable; with selectable [101, 205] and org
			// "300", 101 is preset instead. The cast requires the org param to arrive as a numeric
			// string.
			if(!orgList.contains(Long.valueOf((String) orgId))){
				orgId = orgList.get(0);
			}
			this.getModel().setValue("org", new Object[]{orgId});
		}else {
			if(CollectionUtils.isEmpty(orgList)){
				return;
			}
			this.getModel().setValue("org", new Object[]{orgList.get(0)});
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// Restricts the org lookup to the ids from buildOrgs that are also enabled, and sets the
		// org view scheme and function numbers on the lookup parameters.
		if (StringUtils.equals(fieldKey, "org")) {
			List<Long> orgList = buildOrgs();
			QFilter idsFilter = new QFilter("id", "in", orgList);
			QFilter statusFilter = new QFilter("enable", "=", "1");
			formShowParameter.getListFilterParameter().setFilter(idsFilter.and(statusFilter));
			formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
			formShowParameter.getCustomParams().put("orgFuncId", "40");
			formShowParameter.setCaption(ResManager.loadKDString("税务组织", "VerificationDownloadPlugin_0", "taxc-tsate-formplugin"));
		}
	}

	/**
	 * Computes selectable orgs in three narrowing steps. It starts from the orgs the user is
	 * permitted for this form, or every org from OrgServiceHelper when the permission result is
	 * empty or covers all orgs. It then keeps only taxpayer orgs, and finally keeps orgs whose tax
	 * main record sits under a tax organ of an enabled supported channel or any of that organ's
	 * descendants. Any step that finds nothing yields an empty list.
	 */
	private List<Long> buildOrgs(){
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tsate", "tsate_taxtype_verify", "2VX/+C7KENM+");
		List<Long> orgList = new ArrayList<>();
		if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
			orgList = hasPermOrgResult.getHasPermOrgs();
		} else {
			DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
			if(!CollectionUtils.isEmpty(objs)){
				orgList = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
			}
		}
		//过滤非纳税人组织
		if(!CollectionUtils.isEmpty(orgList)){
			orgList = excludeByTaxPayer(orgList);
		}
		// getTaxorganIds returns null when no enabled channel matches; CollectionUtils.isNotEmpty
		// treats that like an empty list.
		List<Long> channelTaxorganIds = getTaxorganIds(Arrays.asList(CHANNEL));
		if(CollectionUtils.isNotEmpty(channelTaxorganIds)) {
			List<Long> taxorganIds = new ArrayList<>();
			// Starts from an empty accumulator, so the result holds the channel tax organs
			// themselves plus all of their descendants.
			List<Long> childTaxauthorityByIds = getChildTaxauthorityByIds(taxorganIds,channelTaxorganIds);
			if(CollectionUtils.isEmpty(childTaxauthorityByIds)){
				return new ArrayList<>();
			}
			DynamicObject[] taxMains = BusinessDataServiceHelper.load("tctb_tax_main", "id,taxoffice,orgid",
					new QFilter[] { new QFilter("taxoffice.id", "in", childTaxauthorityByIds)});
			if(taxMains != null && taxMains.length >0){
				// Tax main rows without an org are skipped. retainAll then keeps only those orgs
				// that also have a tax main under the tax organs; for example, orgList [1,2,3] and
				// tax-main orgs [2,3,9] give [2,3].
				List<Long> orgIds = Arrays.stream(taxMains).filter(o -> o.getDynamicObject("orgid") != null).map(o -> o.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
				orgList.retainAll(orgIds);
				return orgList;
			}
		}else {
			return new ArrayList<>();
		}
		return new ArrayList<>();
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String itemKey = control.getKey();
		// Before downloading, looks up which selected orgs already have a processing SFZHDXX
		// declare record. If any do, their names are shown in a result form and no job is
		// submitted for any org.
		if ("btnok".equals(itemKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
			if (CollectionUtils.isEmpty(orgs)) {
				return;
			}
			//校验是否生成申报记录
			List<String> messageList = new ArrayList<>();
			StringBuilder detailMsg = new StringBuilder();
			List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			Map<String, String> recordMap = buildRecordMap(orgIds);
			for (DynamicObject org : orgs) {
				long orgId = org.getDynamicObject("fbasedataid").getLong("id");
				if(recordMap.containsKey(String.valueOf(orgId))){
					// The resource pattern is only %1$s, so each message is the org name alone.
					messageList.add(String.format(ResManager.loadKDString("%1$s", "VerificationDownloadPlugin_1", "taxc-tsate-formplugin"), org.getDynamicObject("fbasedataid").getString("name")));
				}
			}
			if(CollectionUtils.isEmpty(messageList)){
				if (StringUtils.isBlank(detailMsg)) {
					doDownloadVerification();
				} else {
					verificationDownloadConfirmTips("sfzhdxxdownload", detailMsg.toString());
				}
			}else {
				dealMessage(messageList);
			}

		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		// Only a Yes answer on the sfzhdxxdownload confirmation starts the download; other
		// callback ids and answers are ignored.
		if(event.getResult() == MessageBoxResult.Yes){
			if("sfzhdxxdownload".equals(callBackId)){
				doDownloadVerification();
			}
		}
	}

	/**
	 * Reads the selected orgs from the model again instead of receiving them from click, so it
	 * behaves the same when reached from the confirm callback.
	 */
	private void doDownloadVerification(){
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("org");
		if (CollectionUtils.isEmpty(orgs)) {
			return;
		}
		List<Long> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
		//构建一个渠道
		Map<Long, DynamicObject> channelMap = TsateChannelBusiness.getChannel(orgIds, Arrays.asList(CHANNEL));
		//构建一个纳税人识别号Map
		Map<Long, String> orgMap = buildTaxorgMap(orgIds);
		//查找任务类型
		DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype",
				MetadataUtil.getAllFieldString("tsate_tasktype"),
				new QFilter[]{new QFilter("number", "=", "SFZHDXX")});

		for (DynamicObject org : orgs) {
			Long orgId = org.getDynamicObject("fbasedataid").getLong("id");
			// Orgs without an entry in channelMap are only logged, so the success notification
			// below is shown even when no job was submitted.
			if(channelMap != null && channelMap.containsKey(orgId)){
				Map<String,Object> paramMap = new HashMap<>(12);
				// nsrsbh is the org's unified social code from bastax_taxorg, or null when the org
				// has no tax-org row.
				paramMap.put("nsrsbh", orgMap.get(orgId));
				paramMap.put("org", org.getDynamicObject("fbasedataid").getLong("id"));

				// The declare record is saved before the job is dispatched so its id can travel in
				// the job params as recordid; this is the processing record buildRecordMap finds
				// on a later attempt.
				DynamicObject[] dynamicObjects = assembleDeclareRecord(orgId, taskObj,channelMap.get(orgId));
				paramMap.put("recordid", dynamicObjects[0].getLong("id"));
				paramMap.put("key", "sfzhdxx");
				// supplier is the declare channel number of the org's channel.
				paramMap.put("supplier", channelMap.get(orgId).getString("declarechannel.number"));
				JobUtils.submitJob(paramMap);
			}else {
				logger.error(String.format("组织%1$s未找到对应通道",orgId));
			}
		}
		// The dialog closes first and the notification is shown on the parent view; sendFormAction
		// then pushes the parent's queued actions so the message appears there.
		this.getView().close();
		getView().getParentView().showSuccessNotification(ResManager.loadKDString("税费种核定信息下载中，请稍后刷新界面查看下载结果，或前往报税任务监控查看进度。", "VerificationDownloadPlugin_2", "taxc-tsate-formplugin"));
		this.getView().sendFormAction(getView().getParentView());
	}

	/**
	 * Maps org id to unified social code. Collectors.toMap has no merge function here, so two
	 * tax-org rows for one org make it throw IllegalStateException.
	 */
	private Map<Long,String> buildTaxorgMap(List<Long> orgIds){
		DynamicObject[] taxorgs = BusinessDataServiceHelper.load("bastax_taxorg", "unifiedsocialcode,org",
				new QFilter[]{new QFilter("org", "in", orgIds)});
		Map<Long,String> taxOrgMap = new HashMap<>();
		if(taxorgs != null && taxorgs.length > 0){
			Map<Long, String> map = Arrays.stream(taxorgs).collect(Collectors.toMap(o -> o.getDynamicObject("org").getLong("id"), o -> o.getString("unifiedsocialcode")));
			taxOrgMap.putAll(map);
		}
		return taxOrgMap;
	}

	/**
	 * Maps org id, as a string, to the id of a processing SFZHDXX declare record. When an org has
	 * several, the merge keeps the later one in load order. Keys are strings, which is why click
	 * looks up String.valueOf(orgId).
	 */
	private Map<String,String> buildRecordMap(List<Long> orgIds){
		QFilter qFilter = new QFilter("org", "in", orgIds)
				.and(new QFilter("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode()))
				.and(new QFilter("tasktype.number", "=", "SFZHDXX"));
		DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
				MetadataUtil.getAllFieldString("tsate_declare_record"),
				new QFilter[]{qFilter});
		Map<String,String> recordMap = new HashMap<>();
		if(records != null && records.length > 0){
			Map<String, String> map = Arrays.stream(records).collect(Collectors.toMap(o -> o.getDynamicObject("org").getString("id"), o -> o.getString("id"), (key1, key2) -> key2));
			recordMap.putAll(map);
		}
		return recordMap;
	}

	/**
	 * Shows an OK/Cancel confirm with relabelled buttons; the key passed in is the callback id
	 * that confirmCallBack checks before downloading.
	 */
	private void verificationDownloadConfirmTips(String key, String details) {
		//强制选择，二次确认框，确认，取消
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "VerificationDownloadPlugin_3", "taxc-tsate-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "VerificationDownloadPlugin_4", "taxc-tsate-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		String msg = ResManager.loadKDString("已存在直连下载的记录，确认是否要重新下载？", "VerificationDownloadPlugin_5", "taxc-tsate-formplugin");
		this.getView().showConfirm(msg, details, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
	}

	/**
	 * Opens the modal operation result form listing the blocked org names; the title counts them,
	 * so three orgs already downloading put 3 into the title.
	 */
	private void dealMessage(List<String> messages) {
		FormShowParameter parameters = new FormShowParameter();
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId("bos_operationresult");
		parameters.setShowTitle(true);
		parameters.setCustomParam("operateName", "");
		String title = String.format(ResManager.loadKDString("您已选中%1$s个税务组织的税种核定信息正在下载中，请勿重复操作。", "VerificationDownloadPlugin_6", "taxc-tsate-formplugin"), messages.size());

		parameters.setCustomParam("title", title);
		parameters.setCustomParam("errorMsg", messages);

		this.getView().showForm(parameters);
	}

	/**
	 * 获取isTaxpayer = true的组织id
	 */
	private static List<Long> filterByIsTaxpayer() {
		// Only tax-org rows flagged as taxpayer with status 1 count.
		DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id",
				new QFilter[] { new QFilter("istaxpayer", "=", Boolean.TRUE).and(new QFilter("status", "=", "1"))});
		return kd.bos.orm.util.CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>()
				: taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * 过滤出isTaxpayer = true的组织
	 */
	private static List<Long> excludeByTaxPayer(List<Long> orgList) {
		List<Long> orgIds = filterByIsTaxpayer();
		orgList.removeIf(s -> !orgIds.contains(s));
		return orgList;
	}

	/**
	 * Creates a processing declare record for the org with bill status C, filling channel and task
	 * type only when those objects are present. It is saved once, then the code rule service
	 * generates a number for the saved object, that number is read back into billno, and the
	 * record is saved again. The returned array holds the single record.
	 */
	private static DynamicObject[] assembleDeclareRecord(Long orgId, DynamicObject taskObj,DynamicObject channelObj) {

		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
		dynamicObject.set("org", orgId);
		dynamicObject.set("createtime", new Date());
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("executestatus", ExecuteStatusEnum.PROCESSING.getCode());
		dynamicObject.set("billstatus", "C");
		if(channelObj != null){
			dynamicObject.set("channel", channelObj.getString("declarechannel.number"));
			dynamicObject.set("declarechannel", channelObj.getLong("declarechannel.id"));
		}
		if(taskObj != null){
			dynamicObject.set("executetype", "SFZHDXX");
			dynamicObject.set("tasktype", taskObj.getLong("id"));
		}
		DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
		//生成单据编号
		dynamicObject = objs[0];
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
		String number = codeRuleService.readNumber("tsate_declare_record", dynamicObject, null);
		dynamicObject.set("billno", number);
		return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	/**
	 * Collects distinct tax organ ids from the taxorgancopy entries of enabled declare channels
	 * whose number is in channels; it returns null, not an empty list, when no channel matches.
	 */
	private static List<Long> getTaxorganIds(List<String> channels){
		QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("declarechannel.number", "in", channels));
		DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_channel", "id,declarechannel,taxorgancopy",
				new QFilter[]{qFilter});
		Set<Long> taxorganIds = new HashSet<Long>();
		if(objs != null && objs.length > 0){
			for (DynamicObject obj : objs) {
				obj.getDynamicObjectCollection("taxorgancopy").stream().forEach(o -> {
					taxorganIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
				});
			}
			return new ArrayList<Long>(taxorganIds);
		}
		return null;
	}
	
	/**
	 * Walks the tax organ tree downward. It adds the current level to ids, loads the organs whose
	 * parent is in that level, and recurses on them until a level has no children. For example,
	 * channel organ 10 with child 11 and grandchild 12 gives [10, 11, 12]. ids is filled in place
	 * and also returned.
	 */
	private List<Long> getChildTaxauthorityByIds(List<Long> ids, List<Long> taxauthorityIds) {
		ids.addAll(taxauthorityIds);
		QFilter qFilter = new QFilter("parent", "in", taxauthorityIds);
		List<Long> tempIds = new ArrayList<Long>();
		DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name",
				new QFilter[]{qFilter});
		if(objs != null && objs.length > 0){
			for (DynamicObject obj : objs) {
				tempIds.add(obj.getLong("id"));
			}
			getChildTaxauthorityByIds(ids, tempIds);
		}
		return ids;
	}
	
	
}
