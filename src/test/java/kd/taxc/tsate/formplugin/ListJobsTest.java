package kd.taxc.tsate.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostTest;

/**
 * Drives the declare channel list and the dynamic user list on lists.json through console
 * commands. It checks channel filters, sync button visibility, enable clashes, the user picker and
 * retries, plus the jobs and records they leave.
 */
class ListJobsTest extends HostTest {

    private static final String DATA = "data examples/lists.json";
    private static final String CL = "tsate_declare_channel list: ";
    private static final String DL = "tsate_declare_dynuser list: ";
    private static final String PK = "bos_usesynrtreelistf7: ";

    @Test
    void channelConfigListFiltersByEnabledChannelsAndOpensBills() {
        // The filter offers only enabled channels, defaulting to 3 with the sync buttons shown,
        // and delete with nothing selected gives a tip. Under channel 4 the buttons hide, one row
        // remains and tbsynuser is refused, while op new opens a bill preset to channel 4. Under
        // channel 3, tbsynuser opens the dynamic user list.
        String out = joined(run(DATA, "list tsate_declare_channel", "filterf7 declarechannel.id", "op delete",
                "filter declarechannel.id 4", "op tbsynuser", "op new", "model", "close",
                "filter declarechannel.id 3", "op tbsynuser"));
        assertTrue(out.contains(CL + "visible true [tbsynuser, tbsynsh]\n"
                + CL + "filter declarechannel.id [3 深圳银行, 2 企享云, 1 电子税务局直连, 4 云帐房, 5 共享数据, 8 云财税] default=3\n"
                + CL + "rows 5 filter=[declarechannel.id in [3], declarechannel.enable = 1]"), out);
        assertTrue(out.contains(CL + "filterf7 declarechannel.id tsate_channel filter=[enable = 1]\n"
                + CL + "filterf7 rows [1 电子税务局直连, 2 企享云, 3 深圳银行, 4 云帐房, 5 共享数据, 8 云财税]"), out);
        assertTrue(out.contains(CL + "tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains(CL + "visible false [tbsynuser, tbsynsh]\n" + CL + "rows 1 filter=[declarechannel.id in [4], declarechannel.enable = 1]\n"
                + CL + "row 77 billno=CH-77 declarechannel.name=云帐房 taxorgancopy=[51] taxtypecopy=[qysdsjb] enable=1\n"
                + CL + "refused: tbsynuser is hidden"), out);
        assertTrue(out.contains(CL + "showForm tsate_declare_channel {declarechannel=4}"), out);
        assertTrue(out.contains("tsate_declare_channel: model declarechannel=4"), out);
        assertTrue(out.contains(CL + "showForm bos_list bill=tsate_declare_dynuser MainNewTabPage\n"
                + DL + "open bill=tsate_declare_dynuser MainNewTabPage\n" + DL + "rows 3 filter=[]"), out);
        // 配置 75 可用，但其通道已禁用：不列出
        assertFalse(out.contains("row 75"), out);
    }

    @Test
    void withoutChannelThreeTheFirstEnabledChannelIsDefaultAndSyncButtonsHide(@TempDir Path dir) throws Exception {
        // The extra data file disables channel 3, so the default becomes channel 1, which has no
        // rows.
        Path off = Files.writeString(dir.resolve("off.json"), "{\"tsate_channel\": [{\"id\": 3, \"enable\": \"0\"}]}");
        String out = joined(run(DATA, "data " + off, "list tsate_declare_channel"));
        assertTrue(out.contains(CL + "visible false [tbsynuser, tbsynsh]\n"
                + CL + "filter declarechannel.id [1 电子税务局直连, 2 企享云, 4 云帐房, 5 共享数据, 8 云财税] default=1\n"
                + CL + "rows 0 filter=[declarechannel.id in [1], declarechannel.enable = 1]"), out);
    }

    @Test
    void enablingIsCancelledOnEveryOfficeAndTypeClash() {
        // Enabling 72 alone clashes with enabled 71 and shows as one error. Enabling 72, 73 and 74
        // gives two clashes, one between 73 and 74 in the same selection, and cancels the whole
        // operation, so all three stay disabled. 76 enables.
        String out = joined(run(DATA, "list tsate_declare_channel", "select 72", "op enable", "select 72 73 74", "op enable",
                "select 76", "op enable", "show tsate_declare_channel billno,enable"));
        assertTrue(out.contains(CL + "error: 申报税局为“深圳市南山区税务局”、税种为“增值税一般纳税人”的组合值已存在可用的通道记录“深圳银行 编号CH-71”，不可重复指定。\n"
                + CL + "op enable cancelled"), out);
        assertTrue(out.contains(CL + "operationResult failed: 编号CH-72：申报税局为“深圳市南山区税务局”、税种为“增值税一般纳税人”的组合值已存在可用的通道记录“深圳银行 编号CH-71”，不可重复指定。"
                + " | 编号CH-73：申报税局为“深圳市福田区税务局”、税种为“企业所得税月（季）度预缴”的组合值已存在可用的通道记录“深圳银行 编号CH-74”，不可重复指定。\n"
                + CL + "op enable cancelled"), out);
        assertTrue(out.contains(CL + "op enable done: 启用成功 [76]"), out);
        assertTrue(out.contains("id=72 billno=CH-72 enable=0\nshow: tsate_declare_channel id=73 billno=CH-73 enable=0\n"
                + "show: tsate_declare_channel id=74 billno=CH-74 enable=0"), out);
        assertTrue(out.contains("id=76 billno=CH-76 enable=1"), out);
    }

    @Test
    void userPickerChecksNumbersThenSavesRowsSubmitsAndRefreshesTheOpener() {
        // The picker offers users 1002 and 1003, and confirming with nothing selected gives a tip.
        // User 1002 lacks a job number and blocks the confirm. 1003 alone yields a status 1 sync
        // row, a TBYH record and one syn_user_submit job, then the picker closes and the list
        // refreshes to four rows.
        String out = joined(run(DATA, "list tsate_declare_dynuser", "op synbar", "click btnok", "select 1002 1003", "click btnok",
                "select 1003", "click btnok", "show tsate_declare_dynuser user,status,channel",
                "show tsate_declare_record billno,executetype,tasktype,executestatus,channel,declarechannel,sbbid"));
        assertTrue(out.contains(PK + "open bill=bos_user MainNewTabPage caption=请选择用户 {ServiceAppId=tsate} callback=close\n"
                + PK + "rows 2 filter=[id in [1002, 1003]]"), out);
        assertTrue(out.contains(PK + "tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains(PK + "error: 工号不能为空： 李四"), out);
        assertTrue(out.contains("job: REALTIME 直连申报 kd.taxc.tsate.formplugin.task.DirectDeclareTask {flag=syn_user_submit, records=[100000016], user_ids=[1003]}"), out);
        assertTrue(out.contains(PK + "returnData {key=btnok}\n" + PK + "close\n" + DL + "op refresh done\n" + DL + "rows 4 filter=[]"), out);
        assertTrue(out.contains("show: tsate_declare_dynuser id=100000017 user=1003 status=1 channel=3"), out);
        assertTrue(out.contains("id=100000016 billno=TSATE_DYN_LOG000001 executetype=TBYH tasktype=4 executestatus=1 channel=3 declarechannel=3 sbbid=U1003"), out);
    }

    @Test
    void retryRefusesSyncingRowsAndMarksEverythingFailedWhenTheJobCannotBeSubmitted() {
        // Row 201 is still syncing, so modify is cancelled and its retry is refused, while 202 in
        // the same retry is submitted. After down the job client takes no submissions, so retrying
        // 203 sets status 3 and fails its record with the job number in deallog.
        String out = joined(run(DATA, "list tsate_declare_dynuser", "select 201", "op modify", "select 202", "op modify", "close", "op log", "close",
                "select 201 202", "op dynretry", "down", "select 203", "op dynretry",
                "show tsate_declare_dynuser status", "show tsate_declare_record billno,executestatus,sbbid,deallog"));
        assertTrue(out.contains(DL + "op modify cancelled"), out);
        assertTrue(out.contains(DL + "showForm tsate_declare_dynuser pk=202\ntsate_declare_dynuser: open pk=202"), out);
        assertTrue(out.contains(DL + "showForm bos_list bill=tsate_dyn_log MainNewTabPage {executetype=TBYH, tasktype=4}\ntsate_dyn_log: open"), out);
        assertTrue(out.contains(DL + "error: 数据同步中，请勿重复提交： 张三\n"
                + "job: REALTIME 直连申报 kd.taxc.tsate.formplugin.task.DirectDeclareTask {flag=syn_user_retry, records=[100000016], user_ids=[1005]}"), out);
        assertTrue(out.contains(DL + "row 202 user.number=U1005 user.name=孙七 status=1 channel=3"), out);
        assertTrue(out.contains("id=201 status=1\nshow: tsate_declare_dynuser id=202 status=1\nshow: tsate_declare_dynuser id=203 status=3"), out);
        assertTrue(out.contains("id=100000016 billno=TSATE_DYN_LOG000001 executestatus=1 sbbid=U1005 deallog=U1005\n"
                + "show: tsate_declare_record id=100000017 billno=TSATE_DYN_LOG000002 executestatus=3 sbbid=U1006 deallog=同步失败，工号：U1006"), out);
    }
}
