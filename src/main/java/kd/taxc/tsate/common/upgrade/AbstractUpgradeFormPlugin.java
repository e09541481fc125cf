/*
 * Base class for upgrade services. Subclasses supply the service and the logger, and gain a
 * per-instance log buffer that copies each line to the logger, plus helpers for stack traces and
 * for checking that metadata exists.
 */
package kd.taxc.tsate.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * 数据升级插件基类：收集升级日志
 */
public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {

    /**
     * ERROR_INFO and ERROR hold the same text, so passing either one to addLog logs at error
     * level. Any other level goes to info.
     */
    protected static final String SUCCESS_INFO = "SUCCESS";
    protected static final String ERROR_INFO = "ERROR";
    protected static final String INFO = "INFO";
    protected static final String ERROR = "ERROR";

    /** 正在处理的数据的说明，出错时写入错误信息 */
    protected String currentData = "";
    /**
     * The buffer grows for the life of the instance; nothing here clears it.
     */
    protected StringBuilder logs = new StringBuilder();

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    /** 追加一行日志 */
    protected void addLog(String level, String message) {
        logs.append(level).append(": ").append(message).append('\n');
        if (ERROR.equals(level)) {
            getLogger().error(message);
        } else {
            getLogger().info(message);
        }
    }

    protected String getStackTraceMessage(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** 实体元数据是否存在 */
    protected Boolean metaIsExist(String entityNumber) {
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
