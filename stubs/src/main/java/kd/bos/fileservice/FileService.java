// 宿主平台替身（stand-in for the host platform）：文件服务：按路径读文件；批量下载把请求中的文件按其包内文件名写成一个 zip。
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.KDException;

public interface FileService {
    InputStream getInputStream(String path);

    default void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            for (BatchDownloadRequest.File f : request.getFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = getInputStream(f.getUrl())) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
            zip.finish();
        } catch (IOException e) {
            throw new KDException("batch download " + request.getName() + ": " + e.getMessage());
        }
    }
}
