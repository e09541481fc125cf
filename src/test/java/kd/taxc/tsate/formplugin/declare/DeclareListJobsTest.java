/*
 * Runs console scripts over examples/declare.json against the tcvat_nsrxx list and checks what it
 * prints: the rows and filter shown, which buttons each org's permission leaves visible, the
 * messages an op refresh dispatches, the links and actions on each row, and the forms and tips
 * those actions produce. Each test passes one script to run, joins the printed lines into one
 * string, and asserts on substrings or (?s) regular expressions of it. Because of this, the exact
 * text, order and newlines of the printed lines are part of what is checked.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostTest;

class DeclareListJobsTest extends HostTest {

    /**
     * The command that loads the fixture. Every script starts with it; the last test then saves
     * more rows over it.
     */
    private static final String DATA = "data examples/declare.json";
    /**
     * The prefix of each line the list prints. Expected lines are built by prepending it.
     */
    private static final String L = "tcvat_nsrxx list: ";
    /**
     * The template-type clause the list adds to its filter. Choosing a templatetype value replaces
     * it, as the last assert of the first test shows.
     */
    private static final String TYPES = "templatetype.id in [zzsybnsr, qysdsjb, qtsf_tysbb, qtsf_fsstysbb, zzsxgmnsr]";

    @Test
    void filtersLimitRowsAndButtonsFollowTheOrgsChannels() {
        // The script lists with the default permission, filters to org 11, narrows permission to
        // org 12 with perm 12, relists, and then filters on one template type.
        String out = joined(run(DATA, "list tcvat_nsrxx", "filter org.id 11", "perm 12", "list tcvat_nsrxx", "filter templatetype.name qtsf_tysbb"));
        // 105 的类型不在基础配置中，106 未审核
        assertTrue(out.contains(L + "rows 4 filter=[" + TYPES + ", billstatus = C]\n"), out);
        assertFalse(out.contains("row 105") || out.contains("row 106"), out);
        // Before any filter and with unrestricted permission, all five buttons are visible in one
        // line.
        assertTrue(out.contains(L + "visible true [btn_cancelyyjk, btn_yyjk, btn_undo, btn_refreshstatus, btn_szyhplatform]"), out);
        // Filtering to org 11 hides two buttons and shows three. The reload then puts org.id in
        // [11] ahead of the type clause, giving 2 of the 4 rows.
        assertTrue(out.contains(L + "visible false [btn_undo, btn_szyhplatform]\n" + L + "visible true [btn_cancelyyjk, btn_yyjk, btn_refreshstatus]\n"
                + L + "rows 2 filter=[org.id in [11], " + TYPES + ", billstatus = C]"), out);
        // 只有深圳公司的权限：类型为其通道配置的类型，行只有其申报表，按钮为深圳银行与共享数据的
        assertTrue(out.contains(L + "filter templatetype.name [qtsf_tysbb 其他税费通用申报, qtsf_fsstysbb 其他税费非税收入通用申报, zzsxgmnsr 增值税小规模纳税人] default=null\n"
                + L + "filter skssqq [] default=null\n" + L + "rows 2 filter=[org.id in [12], " + TYPES + ", billstatus = C]"), out);
        // Under perm 12 the split is the reverse of org 11's.
        assertTrue(out.contains(L + "visible false [btn_cancelyyjk, btn_yyjk, btn_refreshstatus]\n" + L + "visible true [btn_undo, btn_szyhplatform]"), out);
        // Picking qtsf_tysbb replaces TYPES with that single id and moves it to the front of the
        // filter, leaving 1 of org 12's 2 rows.
        assertTrue(out.contains(L + "rows 1 filter=[templatetype.id in [qtsf_tysbb], org.id in [12], billstatus = C]"), out);
    }

    @Test
    void anUpperBoundOnThePeriodStartFiltersOnThePeriodEnd() {
        // The upper bound becomes an exclusive bound one day later: 2024-01-31 gives skssqz <
        // 2024-02-01, while the lower bound stays skssqq >= 2024-01-01.
        String out = joined(run(DATA, "list tcvat_nsrxx", "filter skssqq 2024-01-01,2024-01-31"));
        // 所属期起的上限改为对所属期止过滤：102 的所属期止在三月
        assertTrue(out.contains(L + "rows 3 filter=[skssqq >= 2024-01-01, skssqz < 2024-02-01, templatetype.id in"), out);
        // (?s) lets . span newlines, so this checks that rows 101, 103 and 104 print in that
        // order.
        assertTrue(out.matches("(?s).*row 101 .*row 103 .*row 104 .*"), out);
    }

    @Test
    void refreshSendsOneMessagePerRunningRecordOfTheSelectedOrTimedOutDeclarations() {
        // The first refresh runs with nothing selected; the second runs after selecting 101.
        String out = joined(run(DATA, "list tcvat_nsrxx", "op refresh", "select 101", "op refresh"));
        String send = "dispatch: taxc.tsate.MessageSendPlugin.doCustomService [{";
        // 未选：已超时的 203（已申报未缴款的深圳银行申报表按缴款，带对应的通用申报表）与 204；刚建的 205 与三天前的 206 不算
        assertTrue(out.matches("(?s).*" + send.replace(".", "\\.").replace("[", "\\[").replace("{", "\\{")
                + "businessId=103, isQuery=true, key=zljk, messageId=\\w{32}, recordid=203, relationid=104, transrc=zlsb}]\n"
                + "dispatch: .*businessId=104, isQuery=true, key=zlsb, messageId=\\w{32}, recordid=204, transrc=zlsb}]\n"
                + L.replace(" ", "\\s") + "op refresh done.*"), out);
        // The second refresh, with 101 selected, queries business 101.
        assertTrue(out.contains("businessId=101, isQuery=true, key=zlsb"), out);
        // Splitting on the marker yields one more piece than there are matches: 2 dispatches from
        // the first refresh plus 1 from the second gives 4 pieces, so 3.
        assertEquals(3, out.split("dispatch: ").length - 1, out);
    }

    @Test
    void rowsKeepLinksOnFailuresAndShowFeedbackPopupAndNoticeItems() {
        String out = joined(run(DATA, "list tcvat_nsrxx", "link org_name 101", "close", "link org_name 103", "link declarestatus 101", "close",
                "link paystatus 102", "close", "link riskstatus 101", "close", "link riskcontent 101", "close", "link declarestatus 102"));
        // Row lines list the action labels in sjfk and noticeflag, and in nolink the cells that
        // carry no link.
        assertTrue(out.contains(" riskcontent=发票异常 sjfk=[处理, 弹窗] noticeflag=[提示] nolink=[paystatus]\n"), out);
        // Row 102 has declarestatus in nolink, which is why the last link in the script is
        // refused.
        assertTrue(out.contains("row 102 org_name=杭州公司 templatetype.name=企业所得税月（季）度预缴 skssqq=2024-01-01 skssqz=2024-03-31 declarestatus=declared paystatus=payfailed"
                + " riskstatus=normal riskcontent=normal sjfk=[查看] noticeflag=[提示] nolink=[declarestatus, riskcontent]"), out);
        // The row printed just before 104 has no actions and three unlinked cells.
        assertTrue(out.contains(" sjfk=[] noticeflag=[] nolink=[declarestatus, paystatus, riskcontent]\n" + L + "row 104"), out);
        // 组织链接打开申报配置，关闭后列表刷新
        assertTrue(out.contains(L + "showForm tsate_declare_config pk=301 status=VIEW callback=commonclose\n"
                + "tsate_declare_config: open pk=301 status=VIEW callback=commonclose\ntsate_declare_config: close\n" + L + "rows 4 "), out);
        // Link forms for tsate_msg_yjbs pass channel and nsrsbh as custom params. Only the one for
        // pk 202 asks for the commonclose callback.
        assertTrue(out.contains(L + "showForm tsate_msg_yjbs pk=201 status=VIEW {channel=1, nsrsbh=91330100A}\n"), out);
        assertTrue(out.contains(L + "showForm tsate_msg_yjbs pk=202 status=VIEW {channel=1, nsrsbh=91330100A} callback=commonclose\n"), out);
        assertTrue(out.contains(L + "showForm bdtaxr_risk_dialog caption=风险监控 {declareid=101}\n"), out);
        assertTrue(out.contains(L + "showForm tcvat_nsrxx pk=101\ntcvat_nsrxx: open pk=101\n"), out);
        // Linking a cell listed in the row's nolink prints a refusal instead of opening a form.
        assertTrue(out.contains(L + "refused: row 102 has no link on declarestatus"), out);
    }

    @Test
    void feedbackPopupNoticeAndChartActOnTheCurrentRow() {
        // The script first acts with no selection, then on rows 101, 103 and 104 in turn, and
        // finally on two rows at once.
        String out = joined(run(DATA, "list tcvat_nsrxx", "op sjfk", "item viewflowchart", "select 101", "item viewflowchart", "op sjfk", "op notice", "close",
                "op sjtc", "close ok=1", "select 103", "op notice", "op sjtc", "close", "select 104", "op sjtc", "op sjfk",
                "select 101 102", "item viewflowchart", "item sbpz"));
        // With no selection, op sjfk and item viewflowchart give two different tips.
        assertTrue(out.contains(L + "tip: 请先选择需要执行的记录\n"), out);
        assertTrue(out.contains(L + "tip: 请先选择需要查看的记录\n"), out);
        // The chart form gets the bill id through client params rather than a pk.
        assertTrue(out.contains(L + "showForm wf_viewflowchart client={billId=101}\n"), out);
        assertTrue(out.contains(L + "openUrl https://etax.example/refund/101\n"), out);
        // Here nsrsbh is empty, whereas the link path in the previous test passed a value.
        assertTrue(out.contains(L + "showForm tsate_msg_yjbs pk=201 status=VIEW {channel=1, nsrsbh=}\n"), out);
        // For 101 the popup opens in ADDNEW; closing it with ok=1 reloads the list to 4 rows.
        assertTrue(out.contains(L + "showForm tsate_dynamic_popup_qxy status=ADDNEW {sbbid=101} callback=closeCallback_dialog\n"), out);
        assertTrue(out.contains("tsate_dynamic_popup_qxy: close\n" + L + "rows 4 "), out);
        assertTrue(out.contains(L + "tip: 暂无任务提示信息，请刷新界面\n"), out);
        // For 103 the same popup opens in EDIT, so the status depends on the row.
        assertTrue(out.contains(L + "showForm tsate_dynamic_popup_qxy status=EDIT {sbbid=103} callback=closeCallback_dialog\n"), out);
        // For 104, op sjtc only tips; op sjfk still completes, and the two-row selection follows.
        assertTrue(out.contains(L + "tip: 该申报表不存在弹窗设置，请刷新界面。\n" + L + "op sjfk done\n" + L + "selected [101, 102]"), out);
        // A chart for two rows is refused. item sbpz still opens the tsate_sbpz_admin list in a
        // new main tab.
        assertTrue(out.contains(L + "tip: 暂不支持查看多个流程记录，请选择一条申报记录再操作\n" + L + "showForm bos_list bill=tsate_sbpz_admin MainNewTabPage"), out);
    }

    @Test
    void withoutAFailedRecordTheLinkTipsAndWithoutASupplierNothingIsSent(@TempDir Path dir) throws Exception {
        // The change file is saved after the fixture with ids 201 and 104. It sets record 201's
        // executestatus to "2" and switches 104 to zzsybnsr.
        Path change = Files.writeString(dir.resolve("change.json"), "{\"tsate_declare_record\": [{\"id\": 201, \"executestatus\": \"2\"}],"
                + " \"tcvat_nsrxx\": [{\"id\": 104, \"templatetype\": \"zzsybnsr\"}]}");
        String out = joined(run(DATA, "data " + change, "list tcvat_nsrxx", "link declarestatus 101", "op refresh"));
        // Unlike the tip for 103 in the previous test, this one has no ask-to-refresh suffix.
        assertTrue(out.contains(L + "tip: 暂无任务提示信息\n"), out);
        // 深圳公司没有为增值税一般纳税人配通道：104 不发消息
        assertTrue(out.contains("businessId=103") && !out.contains("businessId=104"), out);
    }
}
