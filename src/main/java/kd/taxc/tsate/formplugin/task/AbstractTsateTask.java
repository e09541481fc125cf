/*
 * Subclasses supply only doExecute, and any KDException it throws passes straight out of execute
 * to the scheduler.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.Task;

/**
 * 税务直连任务基类：调度器调用 execute，作业参数原样交给 doExecute
 */
public abstract class AbstractTsateTask implements Task {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        doExecute(requestContext, map);
    }

    public abstract void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
