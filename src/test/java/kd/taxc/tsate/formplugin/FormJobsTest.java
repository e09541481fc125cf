package kd.taxc.tsate.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.HostTest;
import kd.bos.cache.TempFileCache;

/**
 * Drives the licence check, record detail and declare channel forms through console commands on
 * forms.json. It asserts on visibility, model values, pickers and save outcomes. Exported logs are
 * read from TempFileCache.ROOT and compared with the attachment file or the plain log value.
 */
class FormJobsTest extends HostTest {

    private static final String DATA = "data examples/forms.json";
    private static final String CH = "tsate_declare_channel: ";
    private static final String RD = "tsate_record_detail: ";

    @Test
    void licenceCheckCancelsTheOpen() {
        // The failed licence cancels the open, so the following model command finds no open form.
        String out = joined(run("open tsate_license_check", "model"));
        assertTrue(out.contains("tsate_license_check: cancelled (pop-up window): 未获得许可分组“tsdcs”的许可"), out);
        assertTrue(out.contains("error: java.lang.IllegalStateException: no open form"), out);
    }

    @Test
    void recordDetailCopiesTheRecordAndExportsItsLog() throws Exception {
        // Record 91 has pictures but an empty log: viewpic is visible and opens the picture, while
        // exporting reports the log as empty.
        String out = joined(run(DATA, "open tsate_record_detail recordid=91", "model", "click viewpic", "click btnexporterror", "close"));
        assertTrue(out.contains(RD + "visible true [viewpic, vectorap1]"), out);
        assertTrue(out.contains(RD + "model billno=RECORD-91\n" + RD + "model org=1001\n" + RD + "model type=zzsybnsr\n"
                + RD + "model skssqq=2024-01-01\n" + RD + "model skssqz=2024-01-31\n" + RD + "model tasktype=1\n"
                + RD + "model executestatus=2\n" + RD + "model createtime=2024-02-10 09:30:00\n" + RD + "model creator=1001\n"
                + RD + "model taxtype=41\n" + RD + "model log=\n" + RD + "model logtitle=执行成功"), out);
        assertTrue(out.contains(RD + "showPictureView [tsate/pic/RECORD-91.png] index=0"), out);
        assertTrue(out.contains(RD + "error: 日志内容为空"), out);

        // A log starting with FILE: names an attachment. Record 92 has no pictures, so viewpic is
        // hidden and refused, and exporting writes the attachment out as .txt.
        out = joined(run("open tsate_record_detail recordid=92 log=FILE:tsate/log/RECORD-92.log", "model", "click btnexporterror", "click viewpic"));
        assertTrue(out.contains(RD + "visible false [viewpic, vectorap1]"), out);
        assertTrue(out.contains(RD + "model logtitle=执行失败"), out);
        assertTrue(out.contains(RD + "refused: viewpic is hidden"), out);
        // The greedy leading .* captures the URL after the last openUrl. If nothing matches, the
        // whole output is kept and the next assertion fails.
        String url = out.replaceAll("(?s).*openUrl (\\S+).*", "$1");
        assertTrue(url.endsWith("/RECORD-92.txt"), url);
        assertEquals(Files.readString(Path.of("examples/attachments/tsate/log/RECORD-92.log")), Files.readString(TempFileCache.ROOT.resolve(url)));
    }

    @Test
    void recordDetailPlainLogNoPicturesAndUnknownFile() throws Exception {
        // A log without FILE: is exported as its own text. With no pictures, viewpic stays visible
        // but reports 图片内容为空.
        String out = joined(run(DATA, "open tsate_record_detail recordid=93 log=申报中", "model", "click viewpic", "click btnexporterror"));
        assertTrue(out.contains(RD + "visible true [viewpic, vectorap1]"), out);
        assertTrue(out.contains(RD + "model logtitle=执行失败"), out);
        assertTrue(out.contains(RD + "error: 图片内容为空"), out);
        String url = out.replaceAll("(?s).*openUrl (\\S+).*", "$1");
        assertEquals("申报中", Files.readString(TempFileCache.ROOT.resolve(url)));
        // An unknown FILE: attachment makes the export raise KDException.
        out = joined(run("open tsate_record_detail recordid=93 log=FILE:none.log", "click btnexporterror"));
        assertTrue(out.contains("error: kd.bos.exception.KDException: no attachment file: none.log"), out);
    }

    @Test
    void channelConfigPicksAndSaves() {
        // On channel 4, the type picker is refused until an office is chosen. With offices 51 and
        // 52, the type filter repeats zzsybnsr and qysdsjb, but the rows are distinct. Saving with
        // two clashes shows both in one result. Narrowing to office 51 clears the types, a single
        // clash shows as a plain error, and zzsxgmnsr saves. Switching to channel 1 clears offices
        // and types and filters the picker to id -1.
        String out = joined(run(DATA, "open tsate_declare_channel declarechannel=4", "f7 taxtypecopy", "f7 taxorgancopy",
                "set taxorgancopy 51,52", "f7 taxtypecopy",
                "set taxtypecopy zzsybnsr,qysdsjb", "op save",
                "set taxorgancopy 51", "model", "set taxtypecopy zzsybnsr", "op save",
                "set taxtypecopy zzsxgmnsr", "op save", "set declarechannel 1", "model", "f7 taxorgancopy",
                "show tsate_declare_channel billno,declarechannel,taxorgancopy,taxtypecopy"));
        assertTrue(out.contains(CH + "tip: 请先选择“申报税局”。\n" + CH + "f7 taxtypecopy cancelled"), out);
        assertTrue(out.contains(CH + "f7 taxorgancopy bastax_taxorgan caption=申报税局 multi=true filter=[id in [51, 52]] tree=[id in [51, 52]]\n"
                + CH + "f7 rows [51 深圳市南山区税务局, 52 深圳市福田区税务局]"), out);
        assertTrue(out.contains("caption=选择申报税种 multi=true filter=[id in [zzsybnsr, qysdsjb, zzsybnsr, qysdsjb]]\n"
                + CH + "f7 rows [qysdsjb 企业所得税月（季）度预缴, zzsybnsr 增值税一般纳税人]"), out);
        assertTrue(out.contains(CH + "operationResult failed: 申报税局为“深圳市南山区税务局”、税种为“增值税一般纳税人”的组合值已存在可用的通道记录“云帐房 编号CH-71”，不可重复指定。"
                + " | 申报税局为“深圳市福田区税务局”、税种为“企业所得税月（季）度预缴”的组合值已存在可用的通道记录“企享云 编号CH-73”，不可重复指定。\n"
                + CH + "op save cancelled"), out);
        assertTrue(out.contains(CH + "model taxorgancopy=[51]\n" + CH + "model taxtypecopy=[]"), out);
        assertTrue(out.contains(CH + "error: 申报税局为“深圳市南山区税务局”、税种为“增值税一般纳税人”的组合值已存在可用的通道记录“云帐房 编号CH-71”"), out);
        assertTrue(out.contains(CH + "op save done: 保存成功 id="), out);
        assertTrue(out.contains(CH + "model declarechannel=1\n" + CH + "model taxorgan=null\n" + CH + "model taxorgancopy=[]\n" + CH + "model taxtypecopy=[]"), out);
        assertTrue(out.contains("filter=[id = -1] tree=[id = -1]\n" + CH + "f7 rows []"), out);
        assertTrue(out.contains("billno=TSATE_DECLARE_CHANNEL000001 declarechannel=4 taxorgancopy=[51] taxtypecopy=[zzsxgmnsr]"), out);
    }

    @Test
    void officePickerNeedsAChannelAndSkipsDisabledBaseRows() {
        String out = joined(run(DATA, "open tsate_declare_channel", "f7 taxorgancopy", "set declarechannel 2", "f7 taxorgancopy"));
        assertTrue(out.contains(CH + "tip: 请先选择“申报通道”。\n" + CH + "f7 taxorgancopy cancelled"), out);
        assertTrue(out.contains(CH + "f7 rows [53 深圳市罗湖区税务局]"), out);
    }

    @Test
    void savedRowClashesNeitherWithItselfNorWithDisabledRows() {
        // Re-saving enabled row 71 does not clash with itself. A new office 52 / zzsxgmnsr row
        // saves despite the disabled rows. So exactly two saves succeed and no control is
        // disabled.
        String out = joined(run(DATA, "open tsate_declare_channel pk=71", "op save", "close",
                "open tsate_declare_channel declarechannel=4", "set taxorgancopy 52", "set taxtypecopy zzsxgmnsr", "op save"));
        assertEquals(2, out.split("op save done").length - 1, out);
        assertFalse(out.contains("enable false"), out);
    }

    @Test
    void savedRowIsLockedWhenDisabledOrWithoutThePermission() {
        // Disabled row 72 opens with save and both pickers disabled. With the permission item
        // denied, a new channel 4 form closes at once, and row 71 opens locked, so its type change
        // and office picker are refused.
        String out = joined(run(DATA, "open tsate_declare_channel pk=72", "op save", "close", "perm deny 4715a0df000000ac",
                "open tsate_declare_channel declarechannel=4", "close", "open tsate_declare_channel pk=71", "set taxtypecopy qysdsjb", "f7 taxorgancopy"));
        assertTrue(out.contains(CH + "open pk=72\n" + CH + "enable false [save, taxorgancopy, taxtypecopy]\n" + CH + "refused: save is disabled"), out);
        assertTrue(out.contains(CH + "open {declarechannel=4}\n" + CH + "close"), out);
        assertTrue(out.contains(CH + "open pk=71\n" + CH + "enable false [save, taxorgancopy, taxtypecopy]\n"
                + CH + "refused: taxtypecopy is disabled\n" + CH + "refused: taxorgancopy is disabled"), out);
    }
}
