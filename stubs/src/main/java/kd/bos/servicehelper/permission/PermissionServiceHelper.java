// 宿主平台替身（stand-in for the host platform）：权限服务，按 host.Perm 的设置回答。
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Every answer ignores userId, appId and entityNum and comes only from host.Perm, whereas the
 * platform service checks the given user's permissions.
 */
public class PermissionServiceHelper {

    /** 用户在该权限项上有权的组织；有全部组织权限时列出全部组织。 */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        if (!host.Perm.holds(permItemId)) {
            return new HasPermOrgResult(false, orgs);
        }
        if (host.Perm.orgs() != null) {
            orgs.addAll(host.Perm.orgs());
            return new HasPermOrgResult(false, orgs);
        }
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", null)) {
            orgs.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, orgs);
    }

    /** 用户在该组织上是否有此权限项 */
    public static boolean checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return host.Perm.holds(permItemId) && (host.Perm.orgs() == null || host.Perm.orgs().contains(orgId));
    }

    /** 用户是否有此权限项（不论组织） */
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return host.Perm.holds(permItemId);
    }
}
