package kd.taxc.tsate.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import host.HostTest;

/**
 * Drives the history-download and verification-download dialogs through console commands on
 * dialogs.json. It asserts on model values, messages, DirectDeclareTask jobs and saved
 * tsate_declare_record rows. Each test opens tsate_dialog_opener first, and that form's success
 * and confirm lines are checked after a dialog closes. Default-period expectations are computed
 * from today's date.
 */
class DialogJobsTest extends HostTest {

    private static final String DATA = "data examples/dialogs.json";
    private static final String OPENER = "open tsate_dialog_opener";
    private static final String HD = "tsate_history_download: ";
    private static final String VD = "tsate_verify_download: ";
    private static final String SHOW = "show tsate_declare_record org,executetype,tasktype,channel,skssqq";

    /**
     * Counts literal occurrences of part. Pattern.quote stops regex parsing, and limit -1 keeps
     * trailing empty pieces. So "a|b|" split on "|" gives 3 pieces and a count of 2.
     */
    private static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void historyDownloadSavesOneRecordAndJobPerOrgAndMonth() {
        // Expected default start is the first day of last month, with its last day at 23:59:59 as
        // the end. In June 2024, for example, that is 2024-05-01 to 2024-05-31 23:59:59.
        LocalDate lastMonth = LocalDate.now().minusMonths(1).withDayOfMonth(1);
        String out = joined(run(DATA, OPENER, "open tsate_history_download org=203", "model",
                "set org 201,202", "set declaredatatype 1", "set startdate 2024-04-01", "set enddate 2024-06-30", "click submit", "answer yes", SHOW));
        // org=203 is not among this dialog's orgs, so the model falls back to 201. declaredatatype
        // defaults to 0.
        assertTrue(out.contains(HD + "model org=[201]\n" + HD + "model taxtype=zzsybnsr\n" + HD + "model taxlimit=month\n"
                + HD + "model declaredatatype=0\n" + HD + "model startdate=" + lastMonth + "\n"
                + HD + "model enddate=" + lastMonth.plusMonths(1).minusDays(1) + " 23:59:59"), out);
        // Org 202 already has a direct-download record for May 2024, so submit asks first and the
        // yes answer lets every month proceed. Two orgs across April to June give the six jobs
        // counted below.
        assertTrue(out.contains(HD + "confirm 已存在直连下载的记录，确认是否要重新下载？ | 乙公司 2024年05月01日 至 2024年05月31日 增值税一般纳税人"), out);
        assertEquals(6, count(out, "job: REALTIME 直连申报 kd.taxc.tsate.formplugin.task.DirectDeclareTask {declaredatatype=1, key=lsxz"), out);
        // The June job for org 202 carries recordid 100000015, the same record SHOW prints as LSXZ
        // on channel 1.
        assertTrue(out.contains("{declaredatatype=1, key=lsxz, nsrsbh=91110000000000202B, org=202, recordid=100000015, skssqq=2024-06-01, "
                + "skssqz=2024-06-30, supplier=1, type=zzsybnsr, updateCache=1}"), out);
        assertTrue(out.contains(HD + "close\ntsate_dialog_opener: success: 数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。"), out);
        assertTrue(out.contains("id=100000015 org=202 executetype=LSXZ tasktype=5 channel=1 skssqq=2024-06-01"), out);
    }

    @Test
    void verificationDownloadIsBlockedByARunningRecordElseSavesAndSubmits() {
        // The first click includes org 203, whose verification download is already running, so
        // nothing is submitted, not even 202. The second click yields the run's only sfzhdxx job,
        // for 201 with record 100000010.
        String out = joined(run(DATA, OPENER, "open tsate_verify_download", "model", "set org 202,203", "click btnok",
                "set org 201,206", "click btnok", SHOW));
        assertTrue(out.contains(VD + "model org=[201]"), out);
        assertTrue(out.contains(VD + "showForm bos_operationresult {errorMsg=[丙公司], operateName=, title=您已选中1个税务组织的税种核定信息正在下载中，请勿重复操作。}"), out);
        assertTrue(out.contains("DirectDeclareTask {key=sfzhdxx, nsrsbh=91110000000000201A, org=201, recordid=100000010, supplier=1}"), out);
        assertEquals(1, count(out, "DirectDeclareTask {key=sfzhdxx"), out);
        assertTrue(out.contains("tsate_dialog_opener: success: 税费种核定信息下载中"), out);
        assertTrue(out.contains("id=100000010 org=201 executetype=SFZHDXX tasktype=8 channel=1"), out);
    }

    @Test
    void permittedOrgsFollowPermissionTaxpayerAndChannelOffices() {
        // The history dialog offers 201, 202 and 206, and the verification dialog offers 201, 202
        // and 203. Under permission 204,206,202, a requested 202 is kept, while 201, no longer
        // permitted, falls back to 206. Under 206,203 the verification dialog picks 203, since 206
        // is not among its orgs.
        String out = joined(run(DATA, OPENER, "open tsate_history_download", "f7 org", "close", "open tsate_verify_download org=203", "model", "f7 org", "close",
                "perm 204,206,202", "open tsate_history_download org=202", "model", "close", "open tsate_history_download org=201", "model", "close",
                "perm 206,203", "open tsate_verify_download", "model"));
        assertTrue(out.contains(HD + "f7 rows [201 甲公司, 202 乙公司, 206 己公司]"), out);
        assertTrue(out.contains(VD + "model org=[203]\n"), out);
        assertTrue(out.contains(VD + "f7 rows [201 甲公司, 202 乙公司, 203 丙公司]"), out);
        assertTrue(out.contains(HD + "model org=[202]\n"), out);
        assertTrue(out.contains(HD + "model org=[206]\n"), out);
        assertTrue(out.endsWith(VD + "model org=[203]"), out);
    }

    @Test
    void aUserDeniedTheDownloadItemIsOfferedNoOrgs() {
        // With the permission item denied, the dialog has no default org and an empty picker.
        String out = joined(run(DATA, OPENER, "perm deny 2NV2YWY=3JS/", "open tsate_history_download", "model", "f7 org"));
        assertTrue(out.contains(HD + "model org=[]\n"), out);
        assertTrue(out.endsWith(HD + "f7 rows []"), out);
    }

    @Test
    void typeChangeSetsItsPeriodTypeAndDataTypeFreezesThePeriod() {
        // First day of the previous quarter. In May, (5 - 1) / 3 * 3 + 1 = 4, so April 1 minus
        // three months gives January 1.
        LocalDate season = LocalDate.now().withDayOfMonth(1).withMonth((LocalDate.now().getMonthValue() - 1) / 3 * 3 + 1).minusMonths(3);
        String out = joined(run(DATA, OPENER, "open tsate_history_download", "set taxtype qysdsjb", "model", "set startdate 2024-01-01",
                "set taxtype qtsf_tysbb", "model"));
        assertTrue(out.contains(HD + "comboItems taxlimit [season 季]"), out);
        assertTrue(out.contains(HD + "model taxlimit=season\n" + HD + "model declaredatatype=0\n" + HD + "model startdate=" + season), out);
        // With declaredatatype 0 the period control is disabled, so the startdate change is
        // refused.
        assertTrue(out.contains(HD + "refused: taxperiod is disabled"), out);
        assertTrue(out.contains(HD + "comboItems declaredatatype []"), out);
        // qtsf_tysbb offers no data types, so declaredatatype is blanked while taxlimit keeps
        // season.
        assertTrue(out.contains(HD + "model taxlimit=season\n" + HD + "model declaredatatype=\n"), out);
    }

    @Test
    void historySubmitRefusesBadPeriodsAndRunningMonths() {
        // Five submits are all refused. The first has an end date that is not a month end. The
        // second uses default org 201, which has a February download running, and gets a single
        // error. The third uses 201 and 202 and gets a result form listing both. The fourth has a
        // season range from February to April. The fifth is 202 with qysdsjb, whose first quarter
        // is already downloading.
        String out = joined(run(DATA, OPENER, "open tsate_history_download", "set declaredatatype 1",
                "set startdate 2024-01-01", "set enddate 2024-03-30", "click submit",
                "set enddate 2024-03-31", "click submit", "set org 201,202", "set startdate 2024-01-01", "set enddate 2024-03-31", "click submit",
                "set org 206", "set taxlimit season", "set startdate 2024-02-01", "set enddate 2024-04-30", "click submit",
                "set org 202", "set taxtype qysdsjb", "set declaredatatype 1", "set startdate 2024-01-01", "set enddate 2024-03-31", "click submit"));
        assertTrue(out.contains(HD + "error: 税期起止日期请分别选择月份的第一天和最后一天。"), out);
        assertTrue(out.contains(HD + "error: 甲公司 2024年02月01日 至 2024年02月29日 增值税一般纳税人存在正在下载的任务，请勿重复操作。"), out);
        assertTrue(out.contains(HD + "showForm bos_operationresult {errorMsg=[甲公司 2024年02月01日 至 2024年02月29日 增值税一般纳税人, "
                + "乙公司 2024年02月01日 至 2024年02月29日 增值税一般纳税人], operateName=, title=存在正在下载的任务，请勿重复操作。}"), out);
        assertTrue(out.contains(HD + "error: 税期与缴纳期限不匹配，请按缴纳期限选择可用的所属税期。"), out);
        assertTrue(out.contains(HD + "error: 乙公司 2024年01月01日 至 2024年03月31日 企业所得税月（季）度预缴存在正在下载的任务"), out);
        assertTrue(!out.contains("job:"), out);
    }

    @Test
    void orgWithoutADownloadChannelFailsOnceAndTheOpenerShowsTheCount() {
        // Org 203 has no channel supporting the download, so it fails while 206 gets three monthly
        // jobs, and the opener summarises 2 selected, 1 failed, 1 in progress. The second dialog
        // keeps data type 0 and submits one qcxz job. The third finds that download running and
        // shows an error.
        String out = joined(run(DATA, OPENER, "open tsate_history_download", "set org 203,206", "set declaredatatype 1",
                "set startdate 2024-04-01", "set enddate 2024-06-30", "click submit", "open tsate_history_download", "set org 206", "click submit",
                "open tsate_history_download", "set org 206", "click submit", SHOW));
        assertEquals(3, count(out, "DirectDeclareTask {declaredatatype=1, key=lsxz, nsrsbh=91310000000000206F"), out);
        assertTrue(out.contains("tsate_dialog_opener: confirm 共选择2条税务组织数据，1条下载失败，1条数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。"
                + " | 丙公司:组织未配置支持该申报表下载功能的通道 [OK {6=确认}]"), out);
        assertEquals(1, count(out, "DirectDeclareTask {declaredatatype=0, key=qcxz, nsrsbh=91310000000000206F"), out);
        assertTrue(out.contains(HD + "error: 己公司 "), out);
        assertTrue(out.contains("id=100000013 org=206 executetype=QCXZ tasktype=6 channel=2"), out);
    }
}
