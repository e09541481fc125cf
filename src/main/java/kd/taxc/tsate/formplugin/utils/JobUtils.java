/*
 * Builds real-time scheduler jobs that all run the DirectDeclareTask class and dispatches them
 * through JobClient. It also routes a message map to one of several tsate business services.
 * submitJob and submitJobs set up a job the same way. The job name depends on whether the params
 * carry flag equal to synuser, the run-by user is the current request user, and each job gets a
 * fresh DS-prefixed random id. Callers must run inside a request context whose user id parses as a
 * long.
 */
package kd.taxc.tsate.formplugin.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * create the job
 */
public class JobUtils {

    private static Log LOGGER = LogFactory.getLog(JobUtils.class);

    private static final String FLAG = "flag";
    private static final String SYN_USER = "synuser";

    /**
     * Copies the caller's map into a new HashMap before attaching it, so later changes to
     * originParams do not reach the job. It returns whatever JobClient.dispatch returns.
     */
    public static String submitJob(Map<String,Object> originParams) {
        Map<String,Object> params = new HashMap<>(8);
        params.putAll(originParams);
        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        // Only an exact match of synuser on the flag key picks the user-sync name; a missing flag
        // or any other flag value gives the direct-declare name.
        if (params.containsKey(FLAG) && SYN_USER.equals(params.get(FLAG))) {
            job.setName(ResManager.loadKDString("同步用户", "JobUtils_1", "taxc-tsate-formplugin"));
        } else {
            job.setName(ResManager.loadKDString("直连申报", "JobUtils_0", "taxc-tsate-formplugin"));
        }
        job.setTaskClassname("kd.taxc.tsate.formplugin.task.DirectDeclareTask");
        // Long.parseLong throws NumberFormatException if the context user id is not numeric.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setId("DS" + UUID.randomUUID());
        job.setParams(params);
        LOGGER.info("JobClient dispatch");
        return JobClient.dispatch(job);
    }

    /**
     * Dispatches one job per map in list order, attaching each map itself rather than a copy, and
     * discards the dispatch results; an empty list dispatches nothing.
     */
    public static void submitJobs(List<Map<String,Object>> params) {
        for (Map<String,Object> param : params) {
            JobInfo job = new JobInfo();
            job.setJobType(JobType.REALTIME);
            if (param.containsKey(FLAG) && SYN_USER.equals(param.get(FLAG))) {
                job.setName(ResManager.loadKDString("同步用户", "JobUtils_1", "taxc-tsate-formplugin"));
            } else {
                job.setName(ResManager.loadKDString("直连申报", "JobUtils_0", "taxc-tsate-formplugin"));
            }
            job.setTaskClassname("kd.taxc.tsate.formplugin.task.DirectDeclareTask");
            job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            job.setId("DS" + UUID.randomUUID());
            job.setParams(param);
            LOGGER.info("JobClient dispatch");
            JobClient.dispatch(job);
        }
    }

    /**
     * Routing checks flag first. A flag starting with syn_user goes to UserMessageSendPlugin, and
     * one starting with syn_sh goes to ShMessageSendPlugin. Any other flag value makes no call at
     * all. Without flag, a key of directdeclare, fastpay, yyjk, undo or qzsb goes to
     * DirectDeclarePlugin. Everything else, including a null map or a missing key, goes to
     * MessageSendPlugin, because String.valueOf turns the missing value into the text null.
     */
    public static void sendMessage(Map<String ,Object> map){
        if(map != null && map.containsKey("flag")){
            if (map.get("flag").toString().startsWith("syn_user")){
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService",
                        new Object[] { map });
            }else if(map.get("flag").toString().startsWith("syn_sh")){
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService",
                        new Object[] { map });
            }
        }else if(map != null && ("directdeclare".equals(String.valueOf(map.get("key"))) || "fastpay".equals(String.valueOf(map.get("key"))) || "yyjk".equals(String.valueOf(map.get("key")))|| "undo".equals(String.valueOf(map.get("key")))|| "qzsb".equals(String.valueOf(map.get("key"))))){
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService",
                    new Object[] { map });
        }else{
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService",
                    new Object[] { map });
        }
    }
}
