/*
 * Opens a bill's list view through the generic list form, in the requested show style and with
 * optional extra parameters.
 */
package kd.taxc.tsate.common.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 页面打开工具
 */
public class PageShowCommon {

    /**
     * 以给定方式打开单据的列表（列表表单 bos_list），带自定义参数（可为 null）
     */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            // A null map simply means no extra parameters; otherwise its entries are copied into
            // the parameter's own map.
            parameter.getCustomParams().putAll(customParams);
        }
        view.showForm(parameter);
    }
}
