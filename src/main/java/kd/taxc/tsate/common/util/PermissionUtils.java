/*
 * Wraps the platform permission service for the current request's user: the orgs on which a
 * permission item holds, single-org checks, and form-specific permissions. View-based overloads
 * take the app id from the form's show parameter, and the list overload works out the entity
 * before querying.
 */
package kd.taxc.tsate.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionUtils {

    /** 查看权限项 */
    private static final String PERM_VIEW = "47150e89000000ac";

    /** 当前用户在该权限项上有权的组织 */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber, String permItemId) {
        // The user id comes from the request context, so results reflect whoever the request runs
        // as.
        return getAllPermOrgsByUserId(appId, entityNumber, permItemId, RequestContext.get().getCurrUserId());
    }

    /** 当前用户在该表单所属应用、给定实体的权限项上有权的组织 */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityNumber, String permItemId) {
        return getAllPermOrgs(view.getFormShowParameter().getServiceAppId(), entityNumber, permItemId);
    }

    /** 当前用户对该表单（列表为其所列单据）有查看权的组织 */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        // For a list view, the form id of the bill being listed is used; other views use their own
        // entity id.
        String entityNumber = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : view.getEntityId();
        return getAllPermOrgs(view, entityNumber, PERM_VIEW);
    }

    public static HasPermOrgResult getAllPermOrgsByUserId(String appId, String entityNumber, String permItemId, long userId) {
        // The argument order differs from this method's: the user id moves to the front.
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
