/*
 * Turns attachment rows for given bills into download URLs, and pulls a file name back out of such
 * a URL.
 */
package kd.taxc.tsate.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 附件工具
 */
public class FileUploadUtils {

    /** 附件下载地址，path 参数为文件服务中的路径 */
    private static final String DOWNLOAD_URL = "/attachment/download.do?path=";

    /**
     * 这些单据附件面板中附件的下载地址（"...?path=" 加文件服务路径），按附件上传的先后。
     * 附件面板的行（bos_attachment）按单据类型与单据主键记，不记面板标识，所以面板标识不参与查询；
     * 布尔参数的含义调用方看不出（唯一的调用方传 false），也不参与。
     */
    public static List<String> getFilePaths(String entityNumber, List<Object> pkIds, String attachmentPanelKey, boolean flag) {
        List<String> urls = new ArrayList<>();
        // Null or empty ids return at once, before any query is built.
        if (pkIds == null || pkIds.isEmpty()) {
            return urls;
        }
        // Keys are compared as strings in the finterid filter, so each one is converted first.
        List<String> interIds = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
        QFilter filter = new QFilter("fbilltype", "=", entityNumber).and(new QFilter("finterid", "in", interIds));
        for (DynamicObject att : QueryServiceHelper.query("bos_attachment", "id,ffileid", new QFilter[] { filter }, "id")) {
            String path = att.getString("ffileid");
            // Rows without a file id are skipped, so the result can be shorter than the number of
            // rows.
            if (StringUtils.isNotBlank(path)) {
                urls.add(DOWNLOAD_URL + path);
            }
        }
        return urls;
    }

    /** 地址中文件路径的最后一段，即文件名 */
    public static String extractFileName(String url) {
        int index = url.indexOf("?path=");
        String path = index < 0 ? url : url.substring(index + "?path=".length());
        // For "x?path=dir/sub/report.pdf", the text after "?path=" is "dir/sub/report.pdf", and
        // its last segment "report.pdf" is returned. With no slash, lastIndexOf gives -1 and the
        // whole path comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
