/*
 * Opens the risk-monitoring form as a modal dialog for one declaration, passing the declaration id
 * as a custom parameter.
 */
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 申报工具
 */
public class DeclareUtils {

    /** 风险监控弹窗的表单 */
    private static final String RISK_DIALOG = "bdtaxr_risk_dialog";

    /**
     * 以模态窗口打开申报表的风险监控弹窗，参数 declareid 为申报表 id
     */
    public static void showRiskDialog(String declareId, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(RISK_DIALOG);
        // The caption is loaded through ResManager by the resource key DeclareUtils_0, and the
        // Chinese text is the default.
        parameter.setCaption(ResManager.loadKDString("风险监控", "DeclareUtils_0", "taxc-tsate-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog receives the id under the key declareid, and the id is stored unchanged as a
        // string.
        parameter.setCustomParam("declareid", declareId);
        view.showForm(parameter);
    }
}
