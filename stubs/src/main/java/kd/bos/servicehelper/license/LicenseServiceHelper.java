// 宿主平台替身（stand-in for the host platform）：许可检查。替身中没有任何许可：对每个许可分组都拒绝，没有可以让它通过的钥匙或设置。
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        // Every group is refused here; the platform checks installed licenses.
        return new LicenseCheckResult(Boolean.FALSE, "未获得许可分组“" + groupNumber + "”的许可，请联系管理员。");
    }
}
