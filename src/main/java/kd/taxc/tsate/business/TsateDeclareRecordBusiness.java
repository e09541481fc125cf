package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 申报执行记录（tsate_declare_record）
 */
public class TsateDeclareRecordBusiness {

    private static final String[] PIC_SUFFIXES = {".png", ".jpg", ".jpeg", ".gif", ".bmp"};

    /**
     * 记录的图片（通道回传的截图，存为记录的附件）：附件中图片文件的地址，按上传顺序；没有时为空列表
     */
    public static List<String> getPic(DynamicObject record) {
        List<String> pics = new ArrayList<>();
        QFilter filter = new QFilter("fbilltype", "=", "tsate_declare_record")
                .and("finterid", "=", record.getString("id"));
        for (DynamicObject att : BusinessDataServiceHelper.load("bos_attachment", "ffileid,fattachmentname", new QFilter[]{filter})) {
            String name = String.valueOf(att.getString("fattachmentname")).toLowerCase(Locale.ROOT);
            for (String suffix : PIC_SUFFIXES) {
                if (name.endsWith(suffix)) {
                    pics.add(att.getString("ffileid"));
                    break;
                }
            }
        }
        return pics;
    }
}
