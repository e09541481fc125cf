/*
 * Routes a task's parameter map to one of four tsate business services, each invoked through
 * DispatchServiceHelper as doCustomService with the map as its only argument. The "flag" entry is
 * checked first, by prefix: syn_user goes to UserMessageSendPlugin and syn_sh to
 * ShMessageSendPlugin. Only when neither prefix matches is "key" compared exactly against five
 * task keys to pick DirectDeclarePlugin. Every other map goes to MessageSendPlugin.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DirectDeclareTask extends AbstractTsateTask {

    private static final Log LOGGER = LogFactory.getLog(DirectDeclareTask.class);
    private static final String DIRECT_DECLARE = "directdeclare";
    private static final String DIRECT_PAY = "fastpay";

    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // A null map is only logged, and no service is called.
        if (map == null) {
            LOGGER.error("DirectDeclareTask doExecute:map is null");
            return;
        }

        // Absent or null entries become empty strings, so the checks below never see null. An
        // empty flag matches neither prefix and an empty key matches no task key, which sends the
        // map to MessageSendPlugin.
        String flag = Optional.ofNullable(map.get("flag")).map(Object::toString).orElse("");
        String key  = Optional.ofNullable(map.get("key")).map(Object::toString).orElse("");

        // Flag prefixes win over the key. For example, flag "syn_user_1" with key "fastpay" goes
        // to UserMessageSendPlugin, not DirectDeclarePlugin.
        if (flag.startsWith("syn_user")) {
            handleSynUser(map);
        } else if (flag.startsWith("syn_sh")) {
            handleSynSh(map);
        } else if (isDirectDeclareOrRelatedTask(key)) {
            // 直接申报 及相关任务
            handleDirectDeclareOrRelated(map);
        } else {
            // 其余走通用MessageSend
            handleDefault(map);
        }
    }

    private void handleSynUser(Map<String, Object> map) throws KDException {
        DispatchServiceHelper.invokeBizService(
                "taxc",
                "tsate",
                "UserMessageSendPlugin",
                "doCustomService",
                new Object[]{map}
        );
    }

    private void handleSynSh(Map<String, Object> map) throws KDException {
        DispatchServiceHelper.invokeBizService(
                "taxc",
                "tsate",
                "ShMessageSendPlugin",
                "doCustomService",
                new Object[]{map}
        );
    }

    /**
     * The match is exact and case-sensitive, so "FastPay" or " fastpay" falls through to the
     * default service.
     */
    private boolean isDirectDeclareOrRelatedTask(String key) {
        return DIRECT_DECLARE.equals(key)
                || DIRECT_PAY.equals(key)
                || "yyjk".equals(key)
                || "undo".equals(key)
                || "qzsb".equals(key);
    }

    private void handleDirectDeclareOrRelated(Map<String, Object> map) throws KDException {
        DispatchServiceHelper.invokeBizService(
                "taxc",
                "tsate",
                "DirectDeclarePlugin",
                "doCustomService",
                new Object[]{map}
        );
    }

    private void handleDefault(Map<String, Object> map) throws KDException {
        DispatchServiceHelper.invokeBizService(
                "taxc",
                "tsate",
                "MessageSendPlugin",
                "doCustomService",
                new Object[]{map}
        );
    }

}
