/*
 * Stops the form from opening unless the license check for the "tsdcs" group passes, showing the
 * check's message instead.
 */
package kd.taxc.tsate.formplugin.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tsate.common.helper.LicenseCheckServiceHelper;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        LicenseCheckResult licenseCheckResult = LicenseCheckServiceHelper.checkTxftPerformGroup("tsdcs");
        if (!licenseCheckResult.getHasLicense()) {
            // Always true inside this branch; the cancel message and any pop-up both come from the
            // same check result.
            e.setCancel(!licenseCheckResult.getHasLicense());
            e.setCancelMessage(licenseCheckResult.getMsg());
            TaxcLicenseCheckDataServiceHelper.setPopWindowIfSupport(licenseCheckResult, e);
        } else {
            // Only a successful license check lets normal opening continue through the base class.
            super.preOpenForm(e);
        }
    }
}
