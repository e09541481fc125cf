/*
 * Writes an info log line with the current user's id and the app, entity and permission item that
 * a temporary file needs; no state is kept.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 权限工具（税务公共）
 */
public class PermissionUtils {

    private static final Log LOGGER = LogFactory.getLog(PermissionUtils.class);

    /**
     * 记下当前用户下载这个临时文件须有的权限（应用、实体、权限项）的日志。
     */
    public static void putTempFilePermissionCache(String tempUrl, String appId, String entityNumber, String permItemId) {
        // The user id comes from the current request context, so each log line names the caller of
        // this thread.
        String userId = RequestContext.get().getUserId();
        LOGGER.info("temp file permission: {} user={} app={} entity={} perm={}", tempUrl, userId, appId, entityNumber, permItemId);
    }
}
