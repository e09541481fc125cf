package kd.taxc.tsate.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.HostTest;
import host.Out;
import kd.taxc.tsate.formplugin.enums.DeclareMsgEnums;
import kd.taxc.tsate.formplugin.enums.HistoryDownloadPeriodType;
import kd.taxc.tsate.formplugin.task.DirectDeclareTask;
import kd.taxc.tsate.formplugin.utils.JobUtils;

/**
 * Checks the shared pieces behind the forms. It covers how DirectDeclareTask routes a map to a
 * dispatch target and how JobUtils names jobs, submits them and sends messages. It also runs the
 * channel upgrade plugin on upgrade-data.json and two enum lookups. Results are read from the job:
 * and dispatch: lines in Out.
 */
class FoundationTest extends HostTest {

    private static final String TASK = "task kd.taxc.tsate.formplugin.task.DirectDeclareTask ";

    @Test
    void taskRoutesByFlagThenKey() {
        // Flags syn_user_retry and syn_sh_x choose the user and sh plugins even though a key is
        // present. Without a flag, fastpay goes to DirectDeclarePlugin, but Fastpay, differing
        // only in case, goes to MessageSendPlugin. The direct doExecute(null, null) call adds the
        // fourth dispatch.
        assertEquals("dispatch: taxc.tsate.DirectDeclarePlugin.doCustomService [{key=fastpay}]", run(TASK + "key=fastpay").get(0));
        assertTrue(run(TASK + "flag=syn_user_retry key=fastpay").get(0).contains(".UserMessageSendPlugin."));
        assertTrue(run(TASK + "flag=syn_sh_x key=undo").get(0).contains(".ShMessageSendPlugin."));
        assertTrue(run(TASK + "key=Fastpay").get(0).contains(".MessageSendPlugin."));
        new DirectDeclareTask().doExecute(null, null);
        assertEquals(4, Out.lines().stream().filter(l -> l.startsWith("dispatch:")).count());
    }

    @Test
    void submitJobNamesAndCopiesTheMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("flag", "synuser");
        JobUtils.submitJob(map);
        List<String> lines = Out.lines();
        // Flag synuser names the job 同步用户 and dispatches to MessageSendPlugin. Each job prints a
        // job line and a dispatch line, so flag x's job name is at index 2 and the qzsb dispatch
        // at index 5.
        assertTrue(lines.get(0).startsWith("job: REALTIME 同步用户 kd.taxc.tsate.formplugin.task.DirectDeclareTask"), lines.get(0));
        assertTrue(lines.get(1).contains(".MessageSendPlugin."), lines.get(1));
        map.put("flag", "x");
        JobUtils.submitJobs(List.of(map, Map.of("key", "qzsb")));
        assertTrue(Out.lines().get(2).contains(" 直连申报 "));
        assertTrue(Out.lines().get(5).contains(".DirectDeclarePlugin."));
    }

    @Test
    void sendMessageDropsUnknownFlags() {
        // An unrecognised flag prints nothing, while a null map still dispatches to
        // MessageSendPlugin with [null].
        JobUtils.sendMessage(Map.of("flag", "other", "key", "fastpay"));
        JobUtils.sendMessage(null);
        assertEquals(1, Out.lines().size());
        assertTrue(Out.lines().get(0).contains(".MessageSendPlugin.doCustomService [null]"));
        JobUtils.sendMessage(Map.of("flag", "syn_sh1"));
        assertTrue(Out.lines().get(1).contains(".ShMessageSendPlugin."));
    }

    @Test
    void upgradeCopiesOldOfficeOnce() {
        String upgrade = "upgrade kd.taxc.tsate.formplugin.baseinfo.DeclareChannelUpgradePlugin";
        // The first run upgrades two rows: it gives 21 and 22 generated bill numbers, keeps OLD-3,
        // and copies office 11 to row 21. The second run reports one row and leaves 21's office as
        // it was.
        String first = joined(run("data examples/upgrade-data.json", upgrade,
                "show tsate_declare_channel billno,taxorgancopy,taxtypecopy"));
        assertTrue(first.contains("数据升级成功，共：2条"), first);
        assertTrue(first.contains("id=21 billno=TSATE_DECLARE_CHANNEL000001 taxorgancopy=[11] taxtypecopy=[zzsybnsr]"), first);
        assertTrue(first.contains("id=22 billno=TSATE_DECLARE_CHANNEL000002 taxorgancopy=[] taxtypecopy=[]"), first);
        assertTrue(first.contains("id=23 billno=OLD-3 taxorgancopy=[12] taxtypecopy=[zzsybnsr]"), first);
        String second = joined(run(upgrade, "show tsate_declare_channel taxorgancopy"));
        assertTrue(second.contains("数据升级成功，共：1条"), second);
        assertTrue(second.contains("id=21 taxorgancopy=[11]\n"), second);
    }

    @Test
    void enums() {
        // Null and unknown keys give an empty message, and a code with no period types gives an
        // empty list.
        assertEquals("", DeclareMsgEnums.getMsgByKey(null));
        assertEquals("", DeclareMsgEnums.getMsgByKey("nokey"));
        assertTrue(DeclareMsgEnums.getMsgByKey("undo").startsWith("您已选中%1$s份申报表已申报成功"));
        assertEquals(List.of("month", "season"), HistoryDownloadPeriodType.getTaxPeriodTypeCodesByTaxCode("zzsybnsr"));
        assertEquals(List.of("season"), HistoryDownloadPeriodType.getTaxPeriodTypeCodesByTaxCode("qysdsjb"));
        assertEquals(List.of(), HistoryDownloadPeriodType.getTaxPeriodTypeCodesByTaxCode("fr0002"));
    }
}
