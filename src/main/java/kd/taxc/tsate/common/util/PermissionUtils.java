package kd.taxc.tsate.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionUtils {

    /** 当前用户在该权限项上有权的组织 */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber, String permItemId) {
        return getAllPermOrgsByUserId(appId, entityNumber, permItemId, RequestContext.get().getCurrUserId());
    }

    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityNumber, String permItemId, long userId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
    }

    /** 当前用户在该组织上是否有此权限项 */
    public static boolean checkPermission(long orgId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entityNumber, permItemId);
    }

    /** 当前用户在该表单（所属应用与实体）上是否有此专有权限项 */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(),
                view.getFormShowParameter().getServiceAppId(), view.getEntityId(), permItemId);
    }
}
