/*
 * Wraps the platform license check so callers always get a result whose license flag is not null.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可检查
 */
public class LicenseCheckServiceHelper {

    /**
     * 检查当前租户是否持有该许可分组；平台未给出结果时按未持有处理，结果不为空
     */
    public static LicenseCheckResult checkTxftPerformGroup(String groupNumber) {
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
        if (result == null || result.getHasLicense() == null) {
            // The fallback result denies the license and carries a localized failure message that
            // names the group.
            return new LicenseCheckResult(Boolean.FALSE, String.format(ResManager.loadKDString("许可分组“%s”检查失败。",
                    "LicenseCheckServiceHelper_0", "taxc-tsate-formplugin"), groupNumber));
        }
        return result;
    }
}
