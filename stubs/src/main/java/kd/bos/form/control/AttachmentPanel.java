// 宿主平台替身（stand-in for the host platform）：附件面板。行是单据的 bos_attachment 行（fbilltype 为单据实体，finterid 为主键文本），
// 加上本次打开后上传而未保存的文件；保存单据时后者记为 bos_attachment 行。每行为 {uid（附件行主键，未保存时无）, name, url（文件服务路径）, size}。
package kd.bos.form.control;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> rows;

    public AttachmentPanel(String key, IFormView view) {
        super(key, view);
    }

    private DynamicObject bill() {
        return view.getModel().getDataEntity();
    }

    public List<Map<String, Object>> getAttachmentData() {
        if (rows == null) {
            rows = new ArrayList<>();
            QFilter f = new QFilter("fbilltype", "=", bill().getDataEntityType().getName())
                    .and("finterid", "=", String.valueOf(bill().getPkValue()));
            for (DynamicObject a : BusinessDataServiceHelper.load("bos_attachment", "fattachmentname,ffileid,fattachmentsize", new QFilter[] {f})) {
                rows.add(row(a.getPkValue(), a.getString("fattachmentname"), a.getString("ffileid"), a.getLong("fattachmentsize")));
            }
        }
        return rows;
    }

    private static Map<String, Object> row(Object uid, String name, String url, long size) {
        Map<String, Object> r = new LinkedHashMap<>();
        if (uid != null) {
            r.put("uid", uid);
        }
        r.put("name", name);
        r.put("url", url);
        r.put("size", size);
        return r;
    }

    /** 用户上传附件文件服务中的文件（路径为其下的相对路径） */
    public void upload(String path) {
        long size;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            size = in.readAllBytes().length;
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
        getAttachmentData().add(row(null, path.substring(path.lastIndexOf('/') + 1), path, size));
        ((host.FormView) view).effect("attach " + key + " " + path + " size=" + size);
    }

    /** 单据保存后：未保存的附件记为该单据的 bos_attachment 行 */
    public void save() {
        for (Map<String, Object> r : getAttachmentData()) {
            if (!r.containsKey("uid")) {
                DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                a.set("fbilltype", bill().getDataEntityType().getName());
                a.set("finterid", String.valueOf(bill().getPkValue()));
                a.set("ffileid", r.get("url"));
                a.set("fattachmentname", r.get("name"));
                a.set("fattachmentsize", r.get("size"));
                SaveServiceHelper.save(new DynamicObject[] {a});
                r.put("uid", a.getPkValue());
            }
        }
    }
}
