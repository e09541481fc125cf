/*
 * Runs three scheduled download tasks with the task console command over examples/tasks.json and
 * checks the MessageSendPlugin dispatches they print and the tsate_declare_record rows they save.
 * State persists between run calls within a test, so a later run (records, a second task run) sees
 * what earlier runs saved. One test adds its own tsate_sbpz_admin rows to probe which existing
 * vouchers stop a download.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.HostTest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 三个下载定时任务；示例数据的申报日期与凭证创建时间为今天 */
class DownloadTasksTest extends HostTest {

    /**
     * The task class's simple name is appended to form the fully qualified name the task command
     * takes.
     */
    private static final String TASK = "task kd.taxc.tsate.formplugin.task.";
    private static final String DATA = "data examples/tasks.json";

    /**
     * Drops every other output, such as the task's done line, so only the dispatches are counted.
     */
    private static List<String> dispatched(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("dispatch: taxc.tsate.MessageSendPlugin.")).collect(Collectors.toList());
    }

    /**
     * Runs no data command, so it shows the records the earlier runs in the same test saved.
     */
    private static String records() {
        return joined(run("show tsate_declare_record org,channel,executetype,tasktype,executestatus,type,taxtype,sbbid"));
    }

    @Test
    void sbsxDownloadsForPermittedOrgsWithChannel6() {
        List<String> sent = dispatched(run(DATA, TASK + "SbsxDownloadTask"));
        assertEquals(2, sent.size(), sent.toString());
        // operatetime changes between runs, so it is matched as \d+.
        assertTrue(sent.get(0).matches(".*\\{datasource=1, key=sbsxxz, nsrsbh=91440300000000101A, operatetime=\\d+, org=101, "
                + "recordid=100000007, supplier=6, taxorgid=12}.*"), sent.get(0));
        assertTrue(sent.get(1).contains("org=102, recordid=100000008, supplier=6, taxorgid=11}"), sent.get(1));
        String records = records();
        assertTrue(records.contains("id=100000007 org=101 channel=6 executetype=SBSXXZ tasktype=9 executestatus=1"), records);
        // Org 103 neither gets a message nor a record.
        assertTrue(!records.contains("org=103"), records);

        // The second run keeps the state of the first, but permission now covers only org 102, so
        // only 102 is sent.
        sent = dispatched(run("perm 102", TASK + "SbsxDownloadTask"));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("org=102"), sent.get(0));
    }

    @Test
    void sbpzDownloadsEachVoucherOncePerMonth() {
        List<String> sent = dispatched(run(DATA, TASK + "SbpzDownloadTask"));
        assertEquals(1, sent.size(), sent.toString());
        assertTrue(sent.get(0).endsWith("[{declareTypeNumber=zzsybnsr, key=wspz, msgsource=schtask, nsrsbh=91440300000000101A, org=101, "
                + "recordid=100000007, sbqj=2025-02-28, skssqq=2025-01-01, skssqz=2025-01-31, supplier=1, taxtype=10101, "
                + "typeNumber=zzsybnsr, voucherType=WSZM, wspz=申报凭证}]"), sent.get(0));
        // The record stores taxtype 41 while the message carries 10101.
        assertTrue(records().contains("id=100000007 org=101 channel=1 executetype=WSPZ tasktype=7 executestatus=1 type=zzsybnsr taxtype=41"));
    }

    @Test
    void sbbfileSkipsFilesDownloadedThisMonth() {
        // tasks-pz.json is saved on top of the fixture before the task runs.
        List<String> sent = dispatched(run(DATA, "data examples/tasks-pz.json", TASK + "SbbfileDownloadTask"));
        assertEquals(1, sent.size(), sent.toString());
        assertTrue(sent.get(0).contains("key=sbbfile, msgsource=schtask, nsrsbh=91440300000000101A, org=101, recordid=100000007, "
                + "sbbfile=申报表文件, sbqj=2025-02-28, skssqq=2025-01-01, skssqz=2025-01-31, supplier=1, voucherType=SBBFILE}"), sent.get(0));
        String records = records();
        assertTrue(records.contains("id=100000007 org=101 channel=1 executetype=SBBFILE tasktype=12 executestatus=1 type=zzsybnsr taxtype=null sbbid=51"), records);
        // A single line means the task saved exactly one record.
        assertEquals(1, records.split("\n").length, records);
    }

    /** 只有本月（到月末最后一刻）由下载得到、同组织同类型同税种同所属期的凭证才算已下载 */
    @Test
    void onlyThisMonthsDownloadedVoucherCounts() {
        run(DATA);
        LocalDate today = LocalDate.now();
        // 23:59:59 on the last day of the current month; in a 30-day month that is the 30th.
        Date lastMoment = date(today.withDayOfMonth(today.lengthOfMonth()).atTime(23, 59, 59));
        // Each of the next three vouchers fails one condition: datasource "0", creation one second
        // before this month began, and taxtype 42. So the task still sends one message.
        voucher("0", lastMoment, 41L);
        voucher("1", date(today.withDayOfMonth(1).atStartOfDay().minusSeconds(1)), 41L);
        voucher("1", lastMoment, 42L);
        assertEquals(1, dispatched(run(TASK + "SbpzDownloadTask")).size());
        // A voucher matching in all fields makes the task skip the download.
        voucher("1", lastMoment, 41L);
        assertEquals(0, dispatched(run(TASK + "SbpzDownloadTask")).size());
    }

    /**
     * Uses the system zone, the same one LocalDate.now reads, so the month edges line up.
     */
    private static Date date(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Saves a voucher for org 101 with a fixed period and type. Only datasource, creation time and
     * tax type vary between calls.
     */
    private static void voucher(String datasource, Date createtime, long taxtype) {
        DynamicObject pz = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        pz.set("org", 101L);
        pz.set("name", "申报凭证");
        pz.set("datasource", datasource);
        pz.set("createtime", createtime);
        pz.set("skssqq", "2025-01-01");
        pz.set("skssqz", "2025-01-31");
        pz.set("declaretype", "zzsybnsr");
        pz.set("taxtype", taxtype);
        SaveServiceHelper.save(new DynamicObject[]{pz});
    }
}
