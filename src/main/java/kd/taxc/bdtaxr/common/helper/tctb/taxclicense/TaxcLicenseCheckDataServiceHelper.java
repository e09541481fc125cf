/*
 * When a license check fails and the form opening has already been cancelled, shows the cancel
 * reason in a pop-up window instead.
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;

/**
 * 许可检查的提示
 */
public class TaxcLicenseCheckDataServiceHelper {

    /**
     * 许可未通过且有提示信息时，表单的打开取消原因改以弹窗提示；否则不做处理
     */
    public static void setPopWindowIfSupport(LicenseCheckResult result, PreOpenFormEventArgs e) {
        // A null result or event, or a license flag of TRUE, leaves the event untouched; a null
        // flag counts as no license.
        if (result == null || e == null || Boolean.TRUE.equals(result.getHasLicense())) {
            return;
        }
        // Only an opening that was already cancelled switches to a pop-up, and a blank message
        // leaves the event as it is.
        if (e.isCancel() && StringUtils.isNotBlank(result.getMsg())) {
            e.setPopWindow(true);
        }
    }
}
