/*
 * Collects the attachments of the bills selected in a list view and hands them to the user as one
 * zip download, in two steps. batchDownloadAttachmentFiles works out which level was selected
 * (bill head, entry or sub-entry, or whole bills in merged-row mode) and gathers one
 * BatchDownloadAttDto per file. It then checks the file count and total size, stores the form id
 * and the DTO list as JSON in the page cache, and shows an OK/Cancel box. The owning plugin's
 * confirm callback must then call continueDownload. That method reads the cached list back, zips
 * the files through the attachment file service, publishes the zip through the temp file cache and
 * starts the download.
 */
package kd.taxc.tsate.formplugin.tool;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tsate.common.dto.AttachmentEntityRelation;
import kd.taxc.tsate.common.dto.BatchDownloadAttDto;
import kd.taxc.tsate.common.dto.LocationLevel;
import kd.taxc.tsate.common.dto.QueryRange;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Keeps only the owning plugin and a permission id as fields; everything that must survive between
 * the confirm box and continueDownload travels through the view's page cache instead.
 */
public class DownloadAttachmentFileHelper {

	private static final Log logger = LogFactory.getLog(DownloadAttachmentFileHelper.class);

	/**
	 * Callback id given to the confirm box; the plugin's confirm handler can compare it with the
	 * closed event's callback id to know when to call continueDownload.
	 */
	private static final String CONTINUE_DOWNLOAD = "continue_download";

	/**
	 * Page cache key and operate-option key that carry the selected list's bill form id from the
	 * confirm step into continueDownload.
	 */
	private static final String BILL_FORM_ID = "billFormId";

	/**
	 * Page cache key for the JSON-serialised DTO list; continueDownload deletes it as soon as it
	 * has read it.
	 */
	private static final String BATCHDOWNLOAD_ATTDTOLIST = "batchDownloadAttDtoList";

	/**
	 * Every view access goes through this plugin, so replacing it with setListPlugin also changes
	 * which view is used.
	 */
	private AbstractListPlugin listPlugin;
	// 权限
	private final String downloadPermissionId;

	/**
	 * downloadPermissionId is read only in continueDownload, where it is registered against the
	 * zip URL together with the app id and the bill form id.
	 */
	public DownloadAttachmentFileHelper(AbstractListPlugin listPlugin, String downloadPermissionId) {

		this.listPlugin = listPlugin;

		this.downloadPermissionId = downloadPermissionId;

	}

	/**
	 * 批量下载附件;
	 * <p>
	 * 收集列表勾选行的附件，校验通过后弹出下载确认框。
	 *
	 * @return 校验未通过或非列表界面时返回null
	 */
	public OperationResult batchDownloadAttachmentFiles() {

		// Returned unchanged on success; callers tell success from failure by checking for null,
		// not by reading this result.
		OperationResult operationResult = new OperationResult();

		// The helper reads the selection from a bill list control, so any non-list view is
		// rejected with null before anything is queried.
		if (!(getView() instanceof IListView)) {

			return null;

		}

		// Assumes the list's control key is billlistap and that the control is a BillList; the
		// cast fails otherwise.
		BillList billList = (BillList) getView().getControl("billlistap");

		boolean mergeRow = isMergeRow(billList);

		// The query range is built from the first selected row only, so every selected row is
		// treated as being at that row's level.
		QueryRange queryRange = getQueryRange(billList.getBillFormId(), billList.getSelectedRows());

		List<BatchDownloadAttDto> batchDownloadAttDtoList = new ArrayList<>(10);

		// Built before the attachments are gathered so that each DTO can carry its bill number;
		// checkNoDataForSelect later removes from this same map every bill that got at least one
		// attachment.
		Map<String, String> billPkNumberMapping = queryBillPkNumberMapping(billList);

		// On false, the collecting or checking step has already shown a tip notification, so the
		// method just stops without a confirm box.
		if (!queryBatchDownloadAttDtoList(batchDownloadAttDtoList, billList, billPkNumberMapping, queryRange,
				mergeRow)) {

			return null;

		}

		String billName = billList.getEntityType().getDisplayName().getLocaleValue();

		// An empty result means every selected bill has at least one attachment; otherwise it
		// lists the bill numbers of the others, one per line.
		String detailMsg = checkNoDataForSelect(batchDownloadAttDtoList, billPkNumberMapping, billName);

		// The listener is built here, which also writes the form id and DTO list into the page
		// cache before the box is shown.
		showConfirm(mergeRow, queryRange, prepareConfirmCallBackListener(billList, batchDownloadAttDtoList), detailMsg);

		return operationResult;

	}

	private Map<String, String> queryBillPkNumberMapping(BillList billList) {

		// Uses de-duplicated keys, because in entry mode several selected rows can belong to the
		// same bill.
		List<Object> selectedPkList = getSelectedPkList(billList);

		QFilter queryDataFilter = new QFilter("id", "in", selectedPkList);

		// loadFromCache returns a map keyed by primary key, so the loop below looks each bill up
		// by its raw primary key value.
		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billList.getBillFormId(),
				new QFilter[] { queryDataFilter });

		// LinkedHashMap keeps the selection order, so the no-attachment message lists bill numbers
		// in the order the rows were selected.
		Map<String, String> billPkNumberMapping = new LinkedHashMap<>(selectedPkList.size());

		for (Object billPk : selectedPkList) {

			DynamicObject bill = billDataMap.get(billPk);

			String billNo = getBillNo(bill);

			// Keys are stored as strings because BatchDownloadAttDto keeps its bill id as a
			// string; both sides use String.valueOf, so a Long id 1001 becomes the key "1001".
			billPkNumberMapping.put(String.valueOf(bill.getPkValue()),billNo);

		}

		return billPkNumberMapping;

	}

	private List<Object> getSelectedPkList(BillList billList) {

		ListSelectedRowCollection selectedRows = billList.getSelectedRows();

		List<Object> selectedPkList = new ArrayList<>(selectedRows.size());

		for (ListSelectedRow selectedRow : selectedRows) {

			Object billPk = selectedRow.getPrimaryKeyValue();

			// Linear contains keeps the first occurrence of each key; two selected entry rows of
			// bill 1001 yield a single 1001.
			if (!selectedPkList.contains(billPk)) {

				selectedPkList.add(billPk);

			}

		}

		return selectedPkList;

	}

	private ConfirmCallBackListener prepareConfirmCallBackListener(BillList billList,
			List<BatchDownloadAttDto> batchDownloadAttDtoList) {

		// The cast requires the owning plugin to implement IConfirmCallBack, otherwise a
		// ClassCastException is thrown here.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONTINUE_DOWNLOAD,
				(IConfirmCallBack) getListPlugin());

		Map<String, String> callBackParamMap = new HashMap<String, String>(2);

		callBackParamMap.put(BILL_FORM_ID, billList.getBillFormId());

		// The form id is written both to the operate option, which is passed on to showConfirm,
		// and to the page cache, which is what continueDownload reads.
		getView().getPageCache().put(BILL_FORM_ID, billList.getBillFormId());

		// The whole DTO list is kept as JSON in the page cache so that continueDownload, running
		// in a later request, can rebuild it without querying again.
		getView().getPageCache().put(BATCHDOWNLOAD_ATTDTOLIST, SerializationUtils.toJsonString(batchDownloadAttDtoList));

		confirmCallBacks.setOperateOption(callBackParamMap);

		return confirmCallBacks;

	}

	private boolean queryBatchDownloadAttDtoList(List<BatchDownloadAttDto> batchDownloadAttDtoList, BillList billList,
			Map<String, String> billPkNumberMapping, QueryRange queryRange, boolean mergeRow) {

		String billFormId = billList.getBillFormId();

		ListSelectedRowCollection listSelectedData = billList.getSelectedRows();

		Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();

		// Null when there are no selected rows; the head and merged-row paths use this string form
		// for the finterid filter on the attachment panel table.
		String[] pkValues = convertStringArray(primaryKeyValues);

		List<AttachmentEntityRelation> attEntityRelationList = queryAttEntityRelationList(billFormId);

		// Merged-row mode ignores entry and sub-entry selections and collects every attachment of
		// each selected bill at every level.
		if (mergeRow) {

			downloadForAll(batchDownloadAttDtoList, billFormId, primaryKeyValues, pkValues, attEntityRelationList,
					billPkNumberMapping);

		} else {

			// As in getQueryRange, only the first row's entry and sub-entry keys decide which
			// level is collected.
			String entryEntityKey = listSelectedData.get(0).getEntryEntityKey();

			String subEntryEntityKey = listSelectedData.get(0).getSubEntryEntityKey();

			Object[] entryPKIds = listSelectedData.getEntryPrimaryKeyValues();

			Object[] subEntryPKIds = listSelectedData.getSubEntryPrimaryKeyValues();

			List<Object> entryPKList = new ArrayList<>(entryPKIds.length);

			Collections.addAll(entryPKList, entryPKIds);

			List<Object> subEntryPKList = new ArrayList<>(subEntryPKIds.length);

			Collections.addAll(subEntryPKList, subEntryPKIds);

			// The deepest level present wins: a sub-entry key takes the sub-entry path even though
			// an entry key is also set.
			if (subEntryEntityKey != null) {

				if (!downloadForSubEntryEntity(batchDownloadAttDtoList, billFormId, attEntityRelationList, queryRange,
						mergeRow, entryEntityKey, subEntryEntityKey, subEntryPKIds, entryPKList, subEntryPKList,
						billPkNumberMapping)) {

					return false;

				}

			} else if (entryEntityKey != null) {

				if (!downloadForEntryEntity(batchDownloadAttDtoList, billFormId, attEntityRelationList, queryRange,
						mergeRow, entryEntityKey, entryPKIds, entryPKList, billPkNumberMapping)) {

					return false;

				}

			} else {

				if (!downloadForBillHead(batchDownloadAttDtoList, billFormId, attEntityRelationList, queryRange,
						mergeRow, primaryKeyValues, pkValues, billPkNumberMapping)) {

					return false;

				}

			}

		}

		// Reached only after collection succeeded; an empty list still fails here with the no-data
		// tip, and the count and size limits are checked next.
		return checkBeforeCreateZip(batchDownloadAttDtoList, mergeRow, queryRange);

	}

	private String checkNoDataForSelect(List<BatchDownloadAttDto> batchDownloadAttDtoList,
			Map<String, String> billPkNumberMapping, String billName) {

		// keySet is a live view, so each remove below also deletes that entry from
		// billPkNumberMapping itself.
		Set<String> pkSet = billPkNumberMapping.keySet();

		for (BatchDownloadAttDto batchDownloadAttDto : batchDownloadAttDtoList) {

			// A bill with three attachments is removed on its first DTO; the later removes for it
			// do nothing.
			pkSet.remove(batchDownloadAttDto.getBillPkId());

		}

		StringBuilder builder = new StringBuilder();

		// Whatever keys remain belong to selected bills with no collected attachment; for them the
		// loop below still reads bill numbers from the map.
		if (pkSet.size() != 0) {

			builder.append(
					ResManager.loadKDString("无附件单据的单据编号如下：", "DownloadAttachmentFileHelper_15", "taxc-tsate-formplugin"));

			for (Object pk : pkSet) {

				builder.append("\r\n");

				String billNo = billPkNumberMapping.get(pk);

				builder.append(billNo);

			}

		}

		return builder.toString();

	}

	/**
	 * Whether the data in the list is a combined row.
	 *
	 * @param billList
	 * @return true or false
	 */
	private boolean isMergeRow(BillList billList) {

		ListUserOption listUserOption = billList.getListUserOption();

		// A list without user options falls back to a fresh ListUserOption and uses its default
		// merge-row value.
		if (listUserOption == null) {

			listUserOption = new ListUserOption();

		}

		return listUserOption.isMergeRow();

	}

	/**
	 * 获得查询需要查询的实体范围；
	 *
	 * @param entityNum
	 * @param listSelectedData
	 * @return
	 */
	private QueryRange getQueryRange(String entityNum, ListSelectedRowCollection listSelectedData) {

		// Calls get(0), so the selection must contain at least one row.
		String entryEntityKey = listSelectedData.get(0).getEntryEntityKey();

		String subEntryEntityKey = listSelectedData.get(0).getSubEntryEntityKey();

		String minEntityKey = null;

		LocationLevel locationLevel = LocationLevel.HEAD;

		if (subEntryEntityKey != null) {

			minEntityKey = subEntryEntityKey;

			locationLevel = LocationLevel.SUBENTRY;

		} else if (entryEntityKey != null) {

			minEntityKey = entryEntityKey;

			locationLevel = LocationLevel.ENTRY;

		}

		// For a head selection no display name is needed, so the metadata lookup below is skipped.
		if (LocationLevel.HEAD == locationLevel) {

			return new QueryRange(null, LocationLevel.HEAD);

		}

		// Kept as the display name if the metadata lookup below throws, for example when the key
		// is not among the form's entities.
		String entryName = "DEFAULT_ENTRYNAME";

		try {

			// Looks the entry or sub-entry up by key among all entities of the form and uses its
			// localised display name in the confirm and no-data messages.
			entryName = ((EntityType) EntityMetadataCache.getDataEntityType(entityNum).getAllEntities().get(minEntityKey))
					.getDisplayName().getLocaleValue();

		} catch (Exception e) {

			logger.error("query entryName error : " + e);

		}

		return new QueryRange(entryName, locationLevel);

	}

	/**
	 * 从单据列表查询面板中抽取数据转为批量下载附件实体对象
	 * <p>
	 * 从通用附件查询面板中抽取数据转为批量下载附件实体对象；
	 *
	 * @param attachmentPanelDataMap
	 * @return
	 */
	private List<BatchDownloadAttDto> convertBatchDownloadAttDtoList(
			Map<Object, DynamicObject> attachmentPanelDataMap, Map<String, String> billPkNumberMapping) {

		// Rows come from the bos_attachment panel table: fattachmentname, ffileid and
		// fattachmentsize give name, url and size, and finterid gives the owning bill id.
		List<BatchDownloadAttDto> batchDownloadAttDtoList = new ArrayList<>(attachmentPanelDataMap.size());

		for (DynamicObject attObj : attachmentPanelDataMap.values()) {

			BatchDownloadAttDto batchDownloadAttDto = new BatchDownloadAttDto();

			batchDownloadAttDto.setFileName(attObj.getString("fattachmentname"));

			batchDownloadAttDto.setUrl(attObj.getString("ffileid"));

			batchDownloadAttDto.setFileSize(attObj.getLong("fattachmentsize"));

			// finterid is read as a string so it matches the string keys of billPkNumberMapping
			// directly.
			String billPkId = attObj.getString("finterid");

			batchDownloadAttDto.setBillPkId(billPkId);

			batchDownloadAttDto.setBillNumber(billPkNumberMapping.get(billPkId));

			batchDownloadAttDtoList.add(batchDownloadAttDto);

		}

		return batchDownloadAttDtoList;

	}

	/**
	 * 从单据实体附件字段抽取数据转为批量下载附件实体对象
	 * <p>
	 * 从单据实体附件字段抽取数据转为批量下载附件实体对象；
	 *
	 * @param attachmentFieldCollection
	 * @return
	 */
	private List<BatchDownloadAttDto> convertBatchDownloadAttDtoList(
			DynamicObjectCollection attachmentFieldCollection, Object pkValue,
			Map<String, String> billPkNumberMapping) {

		List<BatchDownloadAttDto> batchDownloadAttDtoList = new ArrayList<>(attachmentFieldCollection.size());

		for (DynamicObject attEntityObj : attachmentFieldCollection) {

			BatchDownloadAttDto batchDownloadAttDto = new BatchDownloadAttDto();

			// Each row of an attachment field wraps the actual file record under fbasedataid,
			// whose name, url and size fill the DTO.
			DynamicObject attObj = attEntityObj.getDynamicObject("fbasedataid");

			batchDownloadAttDto.setFileName(attObj.getString("name"));

			batchDownloadAttDto.setUrl(attObj.getString("url"));

			batchDownloadAttDto.setFileSize(attObj.getLong("size"));

			// Entry and sub-entry callers pass the bill's primary key, not the row's own key, so
			// every file is credited to its bill for the no-attachment check.
			batchDownloadAttDto.setBillPkId(String.valueOf(pkValue));

			String billNo = billPkNumberMapping.get(batchDownloadAttDto.getBillPkId());

			batchDownloadAttDto.setBillNumber(billNo);

			batchDownloadAttDtoList.add(batchDownloadAttDto);

		}

		return batchDownloadAttDtoList;

	}

	/**
	 * 将对象Object数组转换为String数组；
	 * <p>
	 * 列表的选中行id为Object数组，而附件查询时需要对应的id为String数组，需转换一下；
	 *
	 * @param sourceArray，待转换的数组
	 */
	private String[] convertStringArray(Object[] sourceArray) {

		// Returns null for a null or empty array, not an empty array.
		if (sourceArray == null || sourceArray.length < 1) {

			return null;

		}

		String[] stringArray = new String[sourceArray.length];

		for (int i = 0; i < stringArray.length; i++) {

			stringArray[i] = String.valueOf(sourceArray[i]);

		}

		return stringArray;

	}

	/**
	 * create a zip file.
	 *
	 * @param attDtoList List<BatchDownloadAttDto>
	 * @return a download path.
	 */
	private String createZip(List<BatchDownloadAttDto> attDtoList, String entityNum) throws IOException {

		// The zip gets one folder group per distinct dirName value, including null, which HashMap
		// accepts as a key.
		Map<String, List<BatchDownloadAttDto>> dirMapping = groupAttDtoListForDir(attDtoList);

		FileService service = FileServiceFactory.getAttachmentFileService();

		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

		// Used both as the name inside the batch request and as the name under which the zip is
		// stored in the temp file cache.
		String zipFileName = genZipFileName(entityNum);

		BatchDownloadRequest attachReq = new BatchDownloadRequest(zipFileName);

		// This sizes the request array exactly. Every dto must land in one of the grouped lists.
		int fileCount = 0;

		for (List<BatchDownloadAttDto> next : dirMapping.values()) {

			fileCount += next.size();

		}

		int fileIndex = 0;

		// Shared across all folder groups, so duplicate names are counted over the whole zip, not
		// per folder.
		Map<String, Integer> fileNameCount = new HashMap<>(fileCount);

		BatchDownloadRequest.File[] files = new BatchDownloadRequest.File[fileCount];

		for (Map.Entry<String, List<BatchDownloadAttDto>> dirMappingEntry : dirMapping.entrySet()) {

			List<BatchDownloadAttDto> batchDownloadAttDtoList = dirMappingEntry.getValue();

			for (int i = 0; i < batchDownloadAttDtoList.size(); i++) {

				BatchDownloadAttDto attDto = batchDownloadAttDtoList.get(i);

				String url = attDto.getUrl();

				String fileName = batchDownloadAttDtoList.get(i).getFileName();

				// The first file named a.pdf keeps its name; the second becomes a(2).pdf and the
				// third a(3).pdf, because the counter is increased before it is written.
				if (fileNameCount.containsKey(fileName)) {

					fileNameCount.put(fileName, fileNameCount.get(fileName) + 1);

					StringBuilder sb = new StringBuilder();

					// Inserting the number before the last dot keeps the extension: report.v2.pdf
					// becomes report.v2(2).pdf.
					int indexOfPoint = fileName.lastIndexOf(".");

					// 无扩展名时序号追加在文件名末尾
					if (indexOfPoint < 0) {

						indexOfPoint = fileName.length();

					}

					// Without an extension, indexOfPoint equals the length, so readme becomes
					// readme(2) and substring returns an empty tail.
					sb.append(fileName, 0, indexOfPoint).append("(").append(fileNameCount.get(fileName)).append(")")

							.append(fileName.substring(indexOfPoint));

					fileName = sb.toString();

				} else {

					fileNameCount.put(fileName, 1);

				}

				// fileIndex fills the array in iteration order; the array was sized from the same
				// map, so the last slot is written exactly once.
				files[fileIndex++] = new BatchDownloadRequest.File(fileName, url);

			}

		}

		attachReq.setFiles(files);

		OutputStream fos = null;

		InputStream fin = null;

		File temp = null;

		String urlResult;

		try {

			// The file service writes the whole zip into a local temp file first, which is then
			// read back as the upload stream for the cache.
			temp = File.createTempFile("BatchDownloadAttachment" + System.currentTimeMillis(), ".zip");

			fos = new FileOutputStream(temp);

			service.batchDownload(attachReq, fos, null);

			fin = new FileInputStream(temp);

			// The returned full URL is what continueDownload passes to view.download; 7200 is the
			// timeout passed for this cache entry.
			urlResult = tempFileCache.saveAsFullUrl(zipFileName, fin, 7200);

		} catch (Exception e) {

			logger.error(e);

			throw e;

		} finally {

			// Both streams are closed and the temp file deleted whether or not saving succeeded;
			// the caught exception is logged and thrown on to continueDownload.
			safeClose(fos);

			safeClose(fin);

			safeDeleteFile(temp);

		}

		return urlResult;

	}

	/**
	 * Swallows and logs close failures so that cleanup in a finally block never replaces the
	 * original exception.
	 */
	public void safeClose(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Files.delete throws when the file is missing or cannot be removed; that IOException is
	 * logged and not thrown further.
	 */
	public void safeDeleteFile(File file) {
		if (file != null) {
			try {
				Files.delete(file.toPath());
			} catch (IOException e) {
				logger.error(e);
			}
		}
	}

	private Map<String, List<BatchDownloadAttDto>> groupAttDtoListForDir(List<BatchDownloadAttDto> attDtoList) {

		// Keeps insertion order inside each group, but the groups themselves come out in HashMap
		// order.
		Map<String, List<BatchDownloadAttDto>> dirMapping = new HashMap<>(16);

		for (BatchDownloadAttDto attDto : attDtoList) {

			String dirName = attDto.getDirName();

			if (!dirMapping.containsKey(dirName)) {

				List<BatchDownloadAttDto> batchDownloadAttDtoList = new ArrayList<>(10);

				dirMapping.put(dirName, batchDownloadAttDtoList);

			}

			dirMapping.get(dirName).add(attDto);

		}

		return dirMapping;

	}

	private String genZipFileName(String entityNum) {

		String billName = null;

		FormConfig formConfig = null;

		try {

			formConfig = FormMetadataCache.getFormConfig(entityNum);

			if (formConfig != null) {

				billName = formConfig.getCaption().getLocaleValue();

			}

		} catch (Exception e) {

			logger.error("genZipFileName error is " + e);

		}

		// For example a call at 14:25:30 on 15 March gives 0315142530, so two zips made in the
		// same second get the same name.
		String dateStr = new SimpleDateFormat("MMddHHmmss").format(new Date());

		// When the caption cannot be read, billName stays null and String.format prints it as the
		// text null in the file name.
		return String.format(
				ResManager.loadKDString("%1$s_批量下载附件_%2$s.zip", "DownloadAttachmentFileHelper_8", "taxc-tsate-formplugin"),
				billName, dateStr);

	}

	/**
	 * 查询某个单据中所有的附件列表
	 *
	 * @param entityNum
	 * @return
	 */
	private List<AttachmentEntityRelation> queryAttEntityRelationList(String entityNum) {

		List<AttachmentEntityRelation> attEntityRelationList = new ArrayList<>(10);

		// Walks every entity of the form (head, entries and sub-entries) to find every
		// AttachmentProp field it declares.
		Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(entityNum).getAllEntities();

		for (Map.Entry<String, EntityType> entityEntry : allEntities.entrySet()) {

			EntityType entityType = entityEntry.getValue();

			Map<String, IDataEntityProperty> fields = entityType.getFields();

			for (Map.Entry<String, IDataEntityProperty> itemEntry : fields.entrySet()) {

				IDataEntityProperty property = itemEntry.getValue();

				if (property instanceof AttachmentProp) {

					String entryEntityKey = null;

					String entryEntityName = null;

					String subEntryEntityKey = null;

					String subEntryEntityName = null;

					// The sub-entry case is tested first and records both its own key and its
					// parent entry's key, so a sub-entry relation can be reached through the entry
					// collection.
					if (entityType instanceof SubEntryType) {

						subEntryEntityKey = entityType.getName();

						subEntryEntityName = entityType.getDisplayName().getLocaleValue();

						entryEntityKey = entityType.getParent().getName();

						entryEntityName = entityType.getParent().getDisplayName().getLocaleValue();

					} else if (entityType instanceof EntryType) {

						entryEntityKey = entityType.getName();

						entryEntityName = entityType.getDisplayName().getLocaleValue();

					}

					// A head-level attachment field leaves all entry and sub-entry keys null and
					// keeps only the attachment key and form id.
					AttachmentEntityRelation relation = new AttachmentEntityRelation(property.getName(), entityNum,
							entryEntityKey, entryEntityName, subEntryEntityKey, subEntryEntityName);

					attEntityRelationList.add(relation);

				}

			}

		}

		return attEntityRelationList;

	}

	/**
	 * 根据实体的名称，查询该实体中的附件关系列表
	 *
	 * @param entityKey
	 * @param locationLevel
	 * @param attEntityRelationList
	 * @return
	 */
	private List<AttachmentEntityRelation> queryAttRelationOfEntity(String entityKey, LocationLevel locationLevel,
			List<AttachmentEntityRelation> attEntityRelationList) {

		List<AttachmentEntityRelation> result = new ArrayList<>(attEntityRelationList.size());

		for (AttachmentEntityRelation attEntityRelation : attEntityRelationList) {

			// Relations at any other level are dropped.
			if (locationLevel != attEntityRelation.getAttLocationLevel()) {

				continue;

			}

			// For head lookups the form id is compared with the main entity key; for entries and
			// sub-entries the selected entity key is compared with the relation's entry or
			// sub-entry key.
			if (entityKey.equals(attEntityRelation.getMainEntityKey())

					|| entityKey.equals(attEntityRelation.getEntryEntityKey())

					|| entityKey.equals(attEntityRelation.getSubEntryEntityKey())) {

				result.add(attEntityRelation);

			}

		}

		return result;

	}

	/**
	 * 单据编码
	 *
	 */
	public String getBillNo(DynamicObject dataEntity) {
		// Returned as is when the type has no number or bill number property, or when the property
		// value is null.
		String billNo = "BILLNO";
		IDataEntityProperty billNoProp = null;
		IDataEntityType dType = dataEntity.getDataEntityType();
		if (dType instanceof BasedataEntityType) {// 基础资料编码字段为number
			BasedataEntityType mainType = (BasedataEntityType) dType;
			if (StringUtils.isNotBlank(mainType.getNumberProperty())) {
				billNoProp = mainType.findProperty(mainType.getNumberProperty());
			}
		} else if (dType instanceof BillEntityType) {
			BillEntityType mainType = (BillEntityType) dType;
			if (StringUtils.isNotBlank(mainType.getBillNo())) {// 单据编号字段为billno
				billNoProp = mainType.findProperty(mainType.getBillNo());
			}
		}
		// Only basedata types, using their number property, and bill types, using their bill
		// number property, can supply a number; any other type keeps BILLNO.
		if (billNoProp == null) {
			return billNo;
		}
		// Reads the value through the property object, so the field's own name need not be known
		// here.
		Object value = billNoProp.getValue(dataEntity);
		if (null == value) {
			return billNo;
		} else {
			billNo = value.toString();
		}
		return billNo;
	}

	/**
	 * 显示确认框
	 *
	 */
	private void showConfirm(boolean mergeRow, QueryRange queryRange, ConfirmCallBackListener confirmCallBacks,
			String detailMsg) {

		String msg = "";

		// A non-blank detailMsg means some selected bills had no attachments; the question then
		// asks whether to download the rest, and the detail shows their numbers.
		boolean hasNodataForSelect = StringUtils.isNotBlank(detailMsg);

		if (mergeRow) {

			msg = hasNodataForSelect
					? ResManager.loadKDString("勾选单据中存在以下无附件的单据，是否要下载其余单据的附件？",
							"DownloadAttachmentFileHelper_12", "taxc-tsate-formplugin")
					: ResManager.loadKDString("是否要下载勾选单据的所有附件？", "DownloadAttachmentFileHelper_1",
							"taxc-tsate-formplugin");

		} else if (queryRange.getLocationLevel() == LocationLevel.HEAD) {

			msg = hasNodataForSelect
					? ResManager.loadKDString("以下单据的单据头无附件，是否要下载其余单据头的附件？",
							"DownloadAttachmentFileHelper_13", "taxc-tsate-formplugin")
					: ResManager.loadKDString("是否要下载勾选单据头的所有附件？", "DownloadAttachmentFileHelper_2",
							"taxc-tsate-formplugin");

		} else if (queryRange.getLocationLevel() == LocationLevel.ENTRY) {

			// Entry and sub-entry selections use the same text, with the entity display name
			// filling both placeholders.
			msg = hasNodataForSelect
					? String.format(
							ResManager.loadKDString("以下单据的%1$s无附件，是否要下载其余%2$s的附件？",
									"DownloadAttachmentFileHelper_14", "taxc-tsate-formplugin"),
							queryRange.getEntryName(), queryRange.getEntryName())
					: String.format(ResManager.loadKDString("是否要下载勾选的%1$s的所有附件？", "DownloadAttachmentFileHelper_3",
							"taxc-tsate-formplugin"), queryRange.getEntryName());

		} else if (queryRange.getLocationLevel() == LocationLevel.SUBENTRY) {

			msg = hasNodataForSelect
					? String.format(
							ResManager.loadKDString("以下单据的%1$s无附件，是否要下载其余%2$s的附件？",
									"DownloadAttachmentFileHelper_14", "taxc-tsate-formplugin"),
							queryRange.getEntryName(), queryRange.getEntryName())
					: String.format(ResManager.loadKDString("是否要下载勾选的%1$s的所有附件？", "DownloadAttachmentFileHelper_3",
							"taxc-tsate-formplugin"), queryRange.getEntryName());

		}

		// The operate option map, holding the form id, is passed along as JSON with the confirm
		// box; continueDownload itself reads the form id from the page cache.
		getView().showConfirm(msg, detailMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null,
				SerializationUtils.toJsonString(confirmCallBacks.getOperateOption()));

	}

	/**
	 * 提示无数据；
	 */
	private void showNoDataMessage(boolean mergeRow, QueryRange queryRange) {

		String msg = "";

		if (mergeRow) {

			msg = String.format(
					ResManager.loadKDString("勾选单据上不存在附件，请重新选择。", "DownloadAttachmentFileHelper_4", "taxc-tsate-formplugin"),
					queryRange.getEntryName());

		} else if (queryRange.getLocationLevel() == LocationLevel.HEAD) {

			msg = ResManager.loadKDString("勾选的单据头上不存在附件，请重新选择。", "DownloadAttachmentFileHelper_5",
					"taxc-tsate-formplugin");

		} else if (queryRange.getLocationLevel() == LocationLevel.ENTRY
				|| queryRange.getLocationLevel() == LocationLevel.SUBENTRY) {

			msg = String.format(
					ResManager.loadKDString("勾选的%1$s上不存在附件，请重新选择。", "DownloadAttachmentFileHelper_6",
							"taxc-tsate-formplugin"),
					queryRange.getEntryName());

		}

		// Shown as a tip, and in every case the caller then returns false so no confirm box
		// follows.
		getView().showTipNotification(msg);

	}

	/**
	 * 继续下载
	 */
	@SuppressWarnings("unchecked")
	public void continueDownload(MessageBoxClosedEvent event) {

		// Both values were written by prepareConfirmCallBackListener during
		// batchDownloadAttachmentFiles; if that step has not run, both are blank and the method
		// returns.
		String billFormId = getView().getPageCache().get(BILL_FORM_ID);

		String attDtoListString = getView().getPageCache().get(BATCHDOWNLOAD_ATTDTOLIST);

		// The list is removed before it is used, so a second call without a new
		// batchDownloadAttachmentFiles finds it blank and does nothing; the form id is left in the
		// cache.
		getView().getPageCache().remove(BATCHDOWNLOAD_ATTDTOLIST);

		if (StringUtils.isBlank(billFormId) || StringUtils.isBlank(attDtoListString)) {

			return;

		}

		List<BatchDownloadAttDto> batchDownloadAttDtoList = SerializationUtils.fromJsonStringToList(attDtoListString,
				BatchDownloadAttDto.class);

		String zipFullUrl = null;

		try {

			// Any failure while building or saving the zip, including IOException from the file
			// service, ends in a single error notification instead of a download.
			zipFullUrl = createZip(batchDownloadAttDtoList, billFormId);

		} catch (Exception e) {

			logger.error("生成文件失败： " + e);

			String msg = ResManager.loadKDString("生成ZIP文件失败，请查日志分析。", "DownloadAttachmentFileHelper_7",
					"taxc-tsate-formplugin");

			getView().showErrorNotification(msg);

			return;

		}

		getView().download(zipFullUrl);

		// The zip URL is registered under the app id, bill form id and download permission id so
		// that later access to this temp file can be checked against that permission.
		PermissionUtils.putTempFilePermissionCache(zipFullUrl, getView().getFormShowParameter().getServiceAppId(),
				billFormId, downloadPermissionId);

		getView().showSuccessNotification(
				ResManager.loadKDString("下载附件成功。", "DownloadAttachmentFileHelper_9", "taxc-tsate-formplugin"));

	}

	/**
	 * 整个单据下载；
	 *
	 * @param batchDownloadAttDtoList
	 * @param billFormId
	 * @param primaryKeyValues
	 * @param pkValues
	 * @param attEntityRelationList
	 */
	private void downloadForAll(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			Object[] primaryKeyValues, String[] pkValues, List<AttachmentEntityRelation> attEntityRelationList,
			Map<String, String> billPkNumberMapping) {

		// Loads whole bills with all their entries and sub-entries so that attachment fields at
		// every level can be read in the loops below.
		QFilter queryDataFilter = new QFilter("id", "in", primaryKeyValues);

		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });

		// Files in the attachment panel are stored apart from bill fields and are found by bill
		// form id and bill id; these are added first, before the field attachments.
		QFilter qFilter = new QFilter("fbilltype", "=", billFormId).and(new QFilter("finterid", "in", pkValues));

		Map<Object, DynamicObject> attachmentPanelDataMap = BusinessDataServiceHelper.loadFromCache("bos_attachment",
				"finterid,ffileid,fattachmentname,fattachmentsize", new QFilter[] { qFilter });

		// Unlike the other paths, merged-row mode never shows a no-data tip here; an empty result
		// is caught later by checkBeforeCreateZip.
		batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attachmentPanelDataMap, billPkNumberMapping));

		// Every relation is applied to every loaded bill; a sub-entry relation walks all entry
		// rows and all their sub-entry rows.
		for (Map.Entry<Object, DynamicObject> billEntry : billDataMap.entrySet()) {

			DynamicObject bill = billEntry.getValue();

			for (AttachmentEntityRelation relation : attEntityRelationList) {

				LocationLevel locationLevel = relation.getAttLocationLevel();

				if (locationLevel == LocationLevel.HEAD) {

					DynamicObjectCollection attFieldCollection = bill.getDynamicObjectCollection(relation.getAttKey());

					batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection, bill.getPkValue(),
							billPkNumberMapping));

				} else if (locationLevel == LocationLevel.ENTRY) {

					// relation.getEntryEntityKey names the entry collection on the bill, and
					// getAttKey names the attachment field on each entry row.
					DynamicObjectCollection entryBillCollection = bill
							.getDynamicObjectCollection(relation.getEntryEntityKey());

					for (DynamicObject entryBill : entryBillCollection) {

						DynamicObjectCollection attFieldCollection = entryBill
								.getDynamicObjectCollection(relation.getAttKey());

						batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,
								bill.getPkValue(), billPkNumberMapping));

					}

				} else if (locationLevel == LocationLevel.SUBENTRY) {

					DynamicObjectCollection entryBillCollection = bill
							.getDynamicObjectCollection(relation.getEntryEntityKey());

					for (DynamicObject entryBill : entryBillCollection) {

						DynamicObjectCollection subEntryBillCollection = entryBill
								.getDynamicObjectCollection(relation.getSubEntryEntityKey());

						for (DynamicObject subEntryBill : subEntryBillCollection) {

							DynamicObjectCollection attFieldCollection = subEntryBill
									.getDynamicObjectCollection(relation.getAttKey());

							batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,
									bill.getPkValue(), billPkNumberMapping));

						}

					}

				}

			}

		}

	}

	/**
	 * 单据头下载
	 *
	 * @param batchDownloadAttDtoList
	 * @param billFormId
	 * @param attEntityRelationList
	 * @param queryRange
	 * @param mergeRow
	 * @param primaryKeyValues
	 * @param pkValues
	 * @return
	 */
	private boolean downloadForBillHead(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			List<AttachmentEntityRelation> attEntityRelationList, QueryRange queryRange, boolean mergeRow,
			Object[] primaryKeyValues, String[] pkValues, Map<String, String> billPkNumberMapping) {

		// Only head-level relations whose main entity key equals this form id are used.
		List<AttachmentEntityRelation> attachmentEntityRelations = queryAttRelationOfEntity(billFormId,
				LocationLevel.HEAD, attEntityRelationList);

		// Bills are loaded by their primary keys; a missing bill or a form with no head attachment
		// field leads to the no-data tip and false.
		QFilter queryDataFilter = new QFilter("id", "in", primaryKeyValues);

		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });

		// The check is on relations and loaded bills, not on files, so a form with no head
		// attachment field stops here even if the attachment panel holds files.
		if (CollectionUtils.isEmpty(attachmentEntityRelations) || MapUtils.isEmpty(billDataMap)) {

			showNoDataMessage(mergeRow, queryRange);

			return false;

		} else {

			// Head selections also include attachment panel files, found by form id and the string
			// ids from convertStringArray.
			QFilter qFilter = new QFilter("fbilltype", "=", billFormId).and(new QFilter("finterid", "in", pkValues));

			Map<Object, DynamicObject> attachmentPanelDataMap = BusinessDataServiceHelper.loadFromCache("bos_attachment",
					"finterid,ffileid,fattachmentname,fattachmentsize", new QFilter[] { qFilter });

			batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attachmentPanelDataMap, billPkNumberMapping));

			for (Map.Entry<Object, DynamicObject> billEntry : billDataMap.entrySet()) {

				DynamicObject bill = billEntry.getValue();

				for (AttachmentEntityRelation relation : attachmentEntityRelations) {

					// Each head attachment field of a loaded bill is read directly from the bill
					// and added under that bill's key.
					DynamicObjectCollection attFieldCollection = bill
							.getDynamicObjectCollection(relation.getAttKey());

					batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection, bill.getPkValue(),
							billPkNumberMapping));

				}

			}

		}

		return true;

	}

	/**
	 * 分录下载
	 *
	 * @param batchDownloadAttDtoList
	 * @param billFormId
	 * @param attEntityRelationList
	 * @param queryRange
	 * @param mergeRow
	 * @param entryEntityKey
	 * @param entryPKIds
	 * @param entryPKList
	 * @return
	 */
	private boolean downloadForEntryEntity(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			List<AttachmentEntityRelation> attEntityRelationList, QueryRange queryRange, boolean mergeRow,
			String entryEntityKey, Object[] entryPKIds, List<Object> entryPKList,
			Map<String, String> billPkNumberMapping) {

		List<AttachmentEntityRelation> attachmentEntityRelations = queryAttRelationOfEntity(entryEntityKey,
				LocationLevel.ENTRY, attEntityRelationList);

		// The filter on the entry id loads every bill that owns at least one selected entry row,
		// but each loaded bill still carries all of its entry rows.
		QFilter queryDataFilter = new QFilter(entryEntityKey + ".id", "in", entryPKIds);

		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });

		if (CollectionUtils.isEmpty(attachmentEntityRelations) || MapUtils.isEmpty(billDataMap)) {

			showNoDataMessage(mergeRow, queryRange);

			return false;

		} else {

			for (Map.Entry<Object, DynamicObject> billEntry : billDataMap.entrySet()) {

				DynamicObject bill = billEntry.getValue();

				DynamicObjectCollection entryBillCollection = bill.getDynamicObjectCollection(entryEntityKey);

				for (DynamicObject entryBill : entryBillCollection) {

					// Needed because the loaded bill holds unselected entry rows too; without this
					// check their attachments would be included. For example, selecting row 2 of a
					// bill with rows 1 to 3 keeps only row 2.
					if (!entryPKList.contains(entryBill.getPkValue())) {

						continue;
					}

					for (AttachmentEntityRelation relation : attachmentEntityRelations) {

						DynamicObjectCollection attFieldCollection = entryBill
								.getDynamicObjectCollection(relation.getAttKey());

						batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,
								bill.getPkValue(), billPkNumberMapping));
					}

				}

			}

		}

		return true;

	}

	/**
	 * 子分录点击下载
	 *
	 * @param batchDownloadAttDtoList
	 * @param billFormId
	 * @param attEntityRelationList
	 * @param queryRange
	 * @param mergeRow
	 * @param entryEntityKey
	 * @param subEntryEntityKey
	 * @param subEntryPKIds
	 * @param entryPKList
	 * @param subEntryPKList
	 * @return
	 */
	private boolean downloadForSubEntryEntity(List<BatchDownloadAttDto> batchDownloadAttDtoList, String billFormId,
			List<AttachmentEntityRelation> attEntityRelationList, QueryRange queryRange, boolean mergeRow,
			String entryEntityKey, String subEntryEntityKey, Object[] subEntryPKIds, List<Object> entryPKList,
			List<Object> subEntryPKList, Map<String, String> billPkNumberMapping) {

		List<AttachmentEntityRelation> attachmentEntityRelations = queryAttRelationOfEntity(subEntryEntityKey,
				LocationLevel.SUBENTRY, attEntityRelationList);

		// The filter path goes from entry to sub-entry to id, so only bills owning a selected
		// sub-entry row are loaded.
		QFilter queryDataFilter = new QFilter(entryEntityKey + "." + subEntryEntityKey + ".id", "in",
				subEntryPKIds);

		Map<Object, DynamicObject> billDataMap = BusinessDataServiceHelper.loadFromCache(billFormId,
				new QFilter[] { queryDataFilter });

		if (CollectionUtils.isEmpty(attachmentEntityRelations) || MapUtils.isEmpty(billDataMap)) {

			showNoDataMessage(mergeRow, queryRange);

			return false;

		} else {

			for (Map.Entry<Object, DynamicObject> billEntry : billDataMap.entrySet()) {

				DynamicObject bill = billEntry.getValue();

				DynamicObjectCollection entryBillCollection = bill.getDynamicObjectCollection(entryEntityKey);

				for (DynamicObject entryBill : entryBillCollection) {

					// Both levels are filtered: an entry row must be among the selected entry keys
					// and a sub-entry row among the selected sub-entry keys.
					if (!entryPKList.contains(entryBill.getPkValue())) {

						continue;
					}

					DynamicObjectCollection subEntryBillCollection = entryBill
							.getDynamicObjectCollection(subEntryEntityKey);

					for (DynamicObject subEntryBill : subEntryBillCollection) {

						// Keeps a sub-entry row only when its own key was selected, so sibling
						// rows under the same entry row are skipped.
						if (!subEntryPKList.contains(subEntryBill.getPkValue())) {

							continue;
						}

						for (AttachmentEntityRelation relation : attachmentEntityRelations) {

							DynamicObjectCollection attFieldCollection = subEntryBill
									.getDynamicObjectCollection(relation.getAttKey());

							batchDownloadAttDtoList.addAll(convertBatchDownloadAttDtoList(attFieldCollection,
									bill.getPkValue(), billPkNumberMapping));

						}

					}

				}

			}

		}

		return true;

	}

	private boolean checkBeforeCreateZip(List<BatchDownloadAttDto> batchDownloadAttDtoList, boolean mergeRow,
			QueryRange queryRange) {

		// Runs on the combined list from whichever path collected it; an empty list shows the same
		// no-data tip as the path checks.
		if (CollectionUtils.isEmpty(batchDownloadAttDtoList)) {

			showNoDataMessage(mergeRow, queryRange);

			return false;

		}

		// The count limit is checked first, and the size check, with its parameter query, runs
		// only if the count passes.
		return checkFileCount(batchDownloadAttDtoList) && checkFileSize(batchDownloadAttDtoList);

	}

	private boolean checkFileCount(List<BatchDownloadAttDto> batchDownloadAttDtoList) {

		int totalCount = batchDownloadAttDtoList.size();

		// The limit is inclusive: exactly 1000 files pass and 1001 are rejected.
		if (totalCount > 1000) {

			String msg = String
					.format(ResManager.loadKDString("选择下载的文件总数为%1$s，超出单次下载文件总数最大值1000个，下载失败，建议您分批下载。",
							"DownloadAttachmentFileHelper_10", "taxc-tsate-formplugin"), totalCount);

			getView().showTipNotification(msg);

			return false;

		}

		return true;

	}

	private boolean checkFileSize(List<BatchDownloadAttDto> batchDownloadAttDtoList) {

		long fileSizeLimit = getBatchDownloadFileSizeLimit();

		// A configured value of 0 turns the size check off entirely.
		if (fileSizeLimit == 0) {

			return true;
		}

		long totalFileSize = 0L;

		for (BatchDownloadAttDto batchDownloadAttDto : batchDownloadAttDtoList) {

			totalFileSize += batchDownloadAttDto.getFileSize();

		}

		// The limit is in megabytes; for 1024 the threshold is 1024 * 1024 * 1024 = 1073741824
		// bytes. Both operands are long, so the product cannot overflow for realistic limits.
		if (totalFileSize > fileSizeLimit * 1024 * 1024) {

			// The reported size uses integer division, so 1610612736 bytes shows as 1536 MB and
			// anything under one megabyte shows as 0.
			String msg = String
					.format(ResManager.loadKDString(
							"选择下载的文件大小为%1$sMB，超出单次文件下载最大值%2$sMB，下载失败，建议您分批下载。", "DownloadAttachmentFileHelper_11",
							"taxc-tsate-formplugin"),
							totalFileSize / 1024 / 1024, fileSizeLimit);

			getView().showTipNotification(msg);

			return false;

		}

		return true;

	}

	/**
	 * 获取附件大小控制
	 *
	 * @return
	 */
	private long getBatchDownloadFileSizeLimit() {

		try {

			QFilter maxsizeParam = new QFilter("key", "=", "tsate_BatchDownloadFileSize");

			Map<Object, DynamicObject> dynsMap = BusinessDataServiceHelper.loadFromCache("tsate_param_setting",
					"id,key,value", new QFilter[] { maxsizeParam });

			// Used when no parameter row with this key exists, giving a default limit of 1024 MB.
			String maxsizeStr = "1024";

			Iterator<DynamicObject> iterator = dynsMap.values().iterator();

			// Only the first matching row is read; if several rows share the key, the one returned
			// first by the map wins.
			if (iterator.hasNext()) {

				DynamicObject param = iterator.next();

				maxsizeStr = param.getString("value");

			}

			// A blank or non-numeric value throws here and ends in the catch below, which also
			// returns 1024.
			return Long.parseLong(maxsizeStr);

		} catch (Throwable e) {
			logger.error("DownloadAttachmentFileHelper.getBatchDownloadFileSizeLimit error:" + e.getMessage(), e);

			// Any error, including a failed parameter query, falls back to the same 1024 MB limit
			// instead of blocking the download.
			return 1024L;
		}

	}

	public IFormView getView() {

		// Resolves the view again on every call, so a replaced plugin is picked up at once.
		return this.getListPlugin().getView();

	}

	public AbstractListPlugin getListPlugin() {

		return listPlugin;

	}

	public void setListPlugin(AbstractListPlugin listPlugin) {

		this.listPlugin = listPlugin;

	}

}
