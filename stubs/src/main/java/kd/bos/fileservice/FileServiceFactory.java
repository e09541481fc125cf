// 宿主平台替身（stand-in for the host platform）：附件文件服务，从 ROOT 目录（缺省 examples/attachments）读文件；路径为其下的相对路径。
package kd.bos.fileservice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.exception.KDException;

public class FileServiceFactory {
    public static final Path ROOT = Paths.get(System.getProperty("host.attachments", "examples/attachments"));

    public static FileService getAttachmentFileService() {
        return path -> {
            try {
                return Files.newInputStream(ROOT.resolve(path.startsWith("/") ? path.substring(1) : path));
            } catch (IOException e) {
                throw new KDException("no attachment file: " + path);
            }
        };
    }
}
