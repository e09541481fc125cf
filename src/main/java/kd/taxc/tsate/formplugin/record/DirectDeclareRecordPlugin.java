/*
 * Shows one declaration record, chosen by the "recordid" custom parameter, in a form that is
 * filled only from that record. afterCreateNewData loads the record, copies its fields into the
 * model, shows the picture controls for two supplier channels only, and sets a success or failure
 * title from the execution status. click loads the same record again. It then either exports the
 * log text as a downloadable ".txt" file or opens the record's pictures in a picture viewer.
 */
package kd.taxc.tsate.formplugin.record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

public class DirectDeclareRecordPlugin extends AbstractFormPlugin {
    @Override
    public void initialize() {
        // Both keys must match the ones tested in click, or their clicks never reach it.
        this.addClickListeners("btnexporterror","viewpic");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pkId = formShowParameter.getCustomParam("recordid");
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "tsate_declare_record");
        // When no record is found, nothing below runs and the form keeps its new-data defaults.
        if (obj != null) {
            String channel = obj.getString("channel");
            SupplierEnum supplier = SupplierEnum.valueOfCode(channel);
            // Any other channel code, including one valueOfCode does not recognise, hides the
            // picture button and its companion control.
            if (SupplierEnum.YZF == supplier ||
                    SupplierEnum.QXY == supplier) {
                this.getView().setVisible(true, "viewpic", "vectorap1");
            }else {
                this.getView().setVisible(false, "viewpic", "vectorap1");
            }
            this.getModel().setValue("billno", obj.get("billno"));
            this.getModel().setValue("org", obj.get("org"));
            this.getModel().setValue("type", obj.get("type"));
            this.getModel().setValue("skssqq", obj.get("skssqq"));
            this.getModel().setValue("skssqz", obj.get("skssqz"));
            this.getModel().setValue("tasktype", obj.get("tasktype"));
            this.getModel().setValue("executestatus", obj.get("executestatus"));
            this.getModel().setValue("createtime", obj.get("createtime"));
            this.getModel().setValue("creator", obj.get("creator"));
            this.getModel().setValue("taxtype", obj.get("taxtype"));
            // The log comes only from the caller's custom parameter, not from the record. Without
            // it the field stays empty, and the export button later shows the empty-log error.
            if (formShowParameter.getCustomParam("log") != null) {
                this.getModel().setValue("log", formShowParameter.getCustomParam("log"));
            }
            // 执行结果
            Object executestatus = this.getModel().getValue("executestatus");
            // The status is compared as a string, so the success code matches whatever type the
            // field holds. Any other value, or null, gets the failure title.
            if (executestatus != null && StringUtils.equals(String.valueOf(executestatus), ExecuteStatusEnum.SUCCESS.getCode())) {
                this.getModel().setValue("logtitle", ResManager.loadKDString("执行成功", "DirectDeclareRecordPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            }else {
                this.getModel().setValue("logtitle", ResManager.loadKDString("执行失败", "DirectDeclareRecordPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pkId = formShowParameter.getCustomParam("recordid");
        // The record is loaded again on each click rather than kept from afterCreateNewData. Its
        // billno names the export file, and the record itself is passed to the picture lookup.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "tsate_declare_record");
        if ("btnexporterror".equals(((Control)evt.getSource()).getKey())) {
            if (EmptyCheckUtils.isNotEmpty(this.getModel().getValue("log"))) {
                String data = String.valueOf(this.getModel().getValue("log"));
                InputStream in = null;
                // A value such as "FILE:/logs/a.txt" loses its five-character prefix and is read
                // as "/logs/a.txt" from the attachment file service. Any other value is the log
                // text itself, encoded as UTF-8.
                if (data.startsWith("FILE:")) {
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    in = fileService.getInputStream(data.substring(5));
                }else {
                    in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
                }
                // The stream is saved in the temporary file cache under the record's billno plus
                // ".txt", and the returned URL is opened so the browser downloads it.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(obj.getString("billno") + ".txt", in, 5000);
                this.getView().openUrl(url);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("日志内容为空", "DirectDeclareRecordPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            }
        } else if ("viewpic".equals(((Control)evt.getSource()).getKey())) {
            // Without a record there is nothing to look up, so the click does nothing.
            if (obj != null) {
                List<String> piclist =  TsateDeclareRecordBusiness.getPic(obj);
                // An empty list gets an error message. Otherwise the viewer opens on the first
                // picture, at index 0.
                if (piclist.size() == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("图片内容为空", "DirectDeclareRecordPlugin_3", "taxc-tsate-formplugin", new Object[0]));
                } else {
                    this.getView().showPictureView(piclist.toArray(new String[0]), 0);
                }
            }
        }
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks and decodes it with the platform
     * default charset. If a read fails, both streams are closed and the bytes read so far are
     * returned, or null if closing also fails.
     */
    private static String getStringByInputStream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[1024];
            int n;
            while((n = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, n);
            }
        } catch (Exception e) {
            try {
                inputStream.close();
                outputStream.close();
            } catch (Exception e1) {
                return null;
            }
        }
        return outputStream.toString();
    }
}
