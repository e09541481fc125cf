/*
 * Scripts the tsate_sbpz_admin form and list over examples/vouchers.json. The form side covers
 * required checks and derived fields on save, the default org on a new voucher, and fields locked
 * on saved vouchers. The list side covers filters, single and zipped attachment downloads, delete,
 * and the query messages sent on refresh. Asserts read the joined printed lines; one test also
 * opens the produced zip from TempFileCache.ROOT to check its entry names.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import host.HostTest;
import kd.bos.cache.TempFileCache;

class VoucherJobsTest extends HostTest {

    private static final String DATA = "data examples/vouchers.json";
    /**
     * Lines from the list carry a " list" suffix; lines from the form of the same id carry only
     * the id.
     */
    private static final String L = "tsate_sbpz_admin list: ";
    private static final String F = "tsate_sbpz_admin: ";

    @Test
    void uploadFormRefusesSaveWithoutAttachmentOrOrgThenStampsSavesAndCloses() {
        // Saves three times: first with no attachment, then with org cleared by a bare set org,
        // then with org 101.
        String out = joined(run("user 1001 101", DATA, "open tsate_sbpz_admin", "op save", "set skssqz 2024-03-31",
                "attach attachmentpanelap tsate/sbpz/sbb.pdf", "set org", "op save", "set org 101", "op save",
                "show tsate_sbpz_admin org,datasource,sbqj,modifier", "show bos_attachment finterid,fattachmentname,fattachmentsize"));
        // The attachment check runs before the required-field check, so the first save is
        // cancelled without an org error.
        assertTrue(out.contains(F + "tip: 请选择凭证附件。\n" + F + "op save cancelled\n"), out);
        assertTrue(out.contains(F + "op save failed: “组织”不能为空\n"), out);
        // Only the successful save closes the form, which the close count below confirms.
        assertTrue(out.contains(F + "op save done: 保存成功 id=100000001\n" + F + "close"), out);
        // sbqj is derived from skssqz as the end of the following month: 2024-03-31 gives
        // 2024-04-30. modifier is the scripted user 1001.
        assertTrue(out.contains("id=100000001 org=101 datasource=0 sbqj=2024-04-30 modifier=1001"), out);
        assertTrue(out.contains("finterid=100000001 fattachmentname=sbb.pdf fattachmentsize=37"), out);
        assertEquals(1, out.split(F + "close").length - 1, out);
    }

    @Test
    void newVoucherKeepsAGivenOrgElseTakesTheCurrentOrgOnlyWhenTaxpayerAndPermitted() {
        // Opens four new vouchers: with data.org=102 given, as a user in org 103, as a user in org
        // 101 permitted only 102 and 103, and again in org 101 with perm all.
        String out = joined(run(DATA, "user 1001 101", "open tsate_sbpz_admin data.org=102", "model", "close",
                "user 1001 103", "open tsate_sbpz_admin", "model", "close",
                "user 1001 101", "perm 102,103", "open tsate_sbpz_admin", "model", "f7 org", "close",
                "perm all", "open tsate_sbpz_admin", "model"));
        // Collects the org printed by each model command, in script order.
        List<String> orgs = new ArrayList<>();
        for (String l : out.split("\n")) {
            if (l.startsWith(F + "model org=")) {
                orgs.add(l.substring((F + "model org=").length()));
            }
        }
        // The given 102 is kept. Org 103 gives null. Org 101 gives null while permission covers
        // only 102 and 103, and 101 once all orgs are permitted.
        assertEquals(List.of("102", "null", "null", "101"), orgs, out);
        // The org F7 offers only 102 even though 103 is permitted, matching the null default
        // above.
        assertTrue(out.contains(F + "f7 org bos_org caption=组织 multi=false filter=[id in [102] and (enable = 1)]\n"
                + F + "f7 rows [102 上海分公司]"), out);
    }

    @Test
    void savedVouchersLockFieldsByOriginAndHideDownloadsWithoutPermission() {
        // Opens 201, then 202, where it tries to attach, save and edit, then denies one permission
        // and opens 203.
        String out = joined(run(DATA, "open tsate_sbpz_admin pk=201", "close", "open tsate_sbpz_admin pk=202",
                "attach attachmentpanelap tsate/sbpz/wszm.pdf", "op save", "set name x", "close",
                "perm deny 28T/6NDH==F3", "open tsate_sbpz_admin pk=203"));
        assertTrue(out.contains(F + "open pk=201\n" + F + "enable false [org, sbqj, skssq, declaretype, taxtype]\n" + F + "close"), out);
        // On 202 the save button and attachment panel are locked too, so all three edits are
        // refused in script order.
        assertTrue(out.contains(F + "enable false [name, org, sbqj, skssq, save, attachmentpanelap, declaretype, taxtype]\n"
                + F + "refused: attachmentpanelap is disabled\n" + F + "refused: save is disabled\n" + F + "refused: name is disabled"), out);
        assertTrue(out.contains(F + "enable false [skssq, attachmentpanelap, taxtype]\n"
                + F + "client attachmentpanelap.v=[{name=完税证明.pdf, size=31, uid=413, url=tsate/sbpz/wszm.pdf, visible=1011}]"), out);
        // With the permission denied, 203's panel lists only the completion certificate file.
        assertFalse(out.contains("client attachmentpanelap.v=[{name=申报表"), out);
    }

    @Test
    void listFiltersByOrgAndPeriodEndAndDownloadsFilesOneByOneOrAsOneZip() throws Exception {
        // The user's org is 103, but the org filter defaults to 101. The period filter is set with
        // only an upper bound and then cleared.
        String out = joined(run("user 1001 103", DATA, "list tsate_sbpz_admin", "filter skssqq ,2024-02-15", "filter skssqq",
                "op xzpz", "select 204", "op xzpz", "select 201", "op xzpz", "select 201 202 204", "op xzpz", "answer yes"));
        assertTrue(out.contains(L + "filter org.number [101 北京分公司, 102 上海分公司, 103 研发中心] default=101\n"
                + L + "filter skssqq [] default=null\n" + L + "rows 3 filter=[org.id in [101]]\n"
                + L + "row 201 billno=PZ-201 org=101 name=增值税申报凭证 skssqq=2024年01月01日-2024年01月31日 datasource=0"), out);
        // With no lower bound only the upper clause is added, one day past the bound: 2024-02-15
        // gives skssqz < 2024-02-16.
        assertTrue(out.contains(L + "rows 1 filter=[org.id in [101], skssqz < 2024-02-16]\n" + L + "row 201 "), out);
        assertTrue(out.contains(L + "tip: 请先选择需要执行的记录。"), out);
        assertTrue(out.contains(L + "tip: 当前申报没有附件，请重新选择"), out);
        // Single PDF downloads are counted across the whole script; the zip line does not match
        // this pattern.
        assertEquals(6, out.split(L + "download http://localhost/tempfile/\\d+/(sbb|wszm)\\.pdf\n").length - 1, out);
        assertTrue(out.contains(L + "confirm 勾选单据中存在以下无附件的单据，是否要下载其余单据的附件？ | 无附件单据的单据编号如下： | PZ-204 [OKCancel]"), out);
        // Pulls the zip's relative path out of its download line so the file can be read from the
        // cache root.
        String url = out.replaceAll("(?s).*download http://localhost/(tempfile/\\d+/申报凭证_批量下载附件_\\d{10}\\.zip).*", "$1");
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(TempFileCache.ROOT.resolve(url).toFile())) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // Duplicate entry names get a per-name counter starting at (2): the second 申报表 is 申报表(2),
        // so the sixth 完税证明 is 完税证明(6), and 6 of each makes 12 entries.
        assertEquals(12, names.size(), out);
        assertEquals(List.of("申报表.pdf", "完税证明.pdf", "申报表(2).pdf"), names.subList(0, 3));
        assertEquals("完税证明(6).pdf", names.get(11));
        // The success tip must be the very last output, after the confirm is answered.
        assertTrue(out.endsWith(L + "success: 下载附件成功。"), out);
    }

    @Test
    void uploadDirectDownloadRefreshAndClearActOnTheList() {
        // Opens and closes the upload form, closes zlxz once plainly and once with key=ok, and
        // clears first with no selection, then with 204 and 201.
        String out = joined(run("user 1001 101", DATA, "list tsate_sbpz_admin", "op scpz", "close", "op zlxz", "close",
                "op zlxz", "close key=ok", "op clear", "select 204 201", "op clear"));
        assertTrue(out.contains(L + "showForm tsate_sbpz_admin caption=上传凭证 callback=close\n" + F + "open caption=上传凭证 callback=close"), out);
        // Closing the upload form sends two messages before the list refreshes.
        assertTrue(out.matches("(?s).*" + F + "close\n(dispatch: [^\n]*\n){2}" + L + "op refresh done\n" + L + "rows 3 .*"), out);
        // A plain close of tsate_sbpz_zlxz submits nothing; only key=ok produces the success tip.
        assertTrue(out.contains("tsate_sbpz_zlxz: close\n" + L + "showForm tsate_sbpz_zlxz"), out);
        assertTrue(out.contains("tsate_sbpz_zlxz: close\n" + L + "success: 申报凭证下载任务提交成功。"), out);
        assertTrue(out.contains(L + "tip: 请选择要执行的数据。"), out);
        assertTrue(out.contains(L + "success: 删除成功。\n"), out);
        // After deleting 204 and 201, only 202 remains for org 101.
        assertTrue(out.contains(L + "rows 1 filter=[org.id in [101]]\n" + L + "row 202 "), out);
        // 每次刷新（上传表单关闭后、清除后）：直连 301（WSPZ）与企享云 302（KKJT）各一条查询；深圳银行 303、已完成 304、直连申报 305 不发
        List<String> sent = new ArrayList<>();
        // Keeps the recordid of each dispatch, in order.
        for (String l : out.split("\n")) {
            if (l.startsWith("dispatch: ")) {
                sent.add(l.replaceAll(".*recordid=(\\d+).*", "$1"));
            }
        }
        assertEquals(List.of("301", "302", "301", "302"), sent, out);
        assertTrue(out.contains("{declareTypeNumber=zzsybnsr, isQuery=true, key=wspz, nsrsbh=91110000000000101X, org=101, recordid=301, "
                + "sbqj=2024-03-01, skssqq=2024-02-01, skssqz=2024-02-29, supplier=1, taxtype=VAT, voucherType=WSZM, wspz=申报凭证}"), out);
    }
}
