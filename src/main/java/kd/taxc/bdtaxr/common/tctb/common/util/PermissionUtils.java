package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 权限工具（税务公共）
 */
public class PermissionUtils {

    private static final Log LOGGER = LogFactory.getLog(PermissionUtils.class);

    /** 临时文件地址 → 下载它所需的权限：用户 id、应用、实体、权限项 */
    private static final Map<String, String[]> TEMP_FILE_PERMISSIONS = new ConcurrentHashMap<>();

    /**
     * 记下当前用户下载这个临时文件须有的权限（应用、实体、权限项），供文件服务下载时校验。
     */
    public static void putTempFilePermissionCache(String tempUrl, String appId, String entityNumber, String permItemId) {
        String userId = RequestContext.get().getUserId();
        TEMP_FILE_PERMISSIONS.put(tempUrl, new String[] { userId, appId, entityNumber, permItemId });
        LOGGER.info("temp file permission: {} user={} app={} entity={} perm={}", tempUrl, userId, appId, entityNumber, permItemId);
    }
}
