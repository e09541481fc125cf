// 宿主平台替身（stand-in for the host platform）：临时文件缓存。在调用内读完流，把文件写到 ROOT 下的 tempfile/序号/文件名，
// 返回指向它的 URL（saveAsUrl 为相对路径，saveAsFullUrl 带主机名）；有效期不计。
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDException;

public class TempFileCache {
    /** 临时文件的根目录；URL 为其下的相对路径 */
    public static final Path ROOT = Paths.get(System.getProperty("host.tempfiles", "target/host-files"));
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * The timeoutSeconds argument is ignored in both methods and the file stays on disk, whereas
     * the platform's cache drops the entry after that many seconds.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return save(name, in);
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return "http://localhost/" + save(name, in);
    }

    private static String save(String name, InputStream in) {
        String url = "tempfile/" + SEQ.incrementAndGet() + "/" + name;
        try (InputStream s = in) {
            Path file = ROOT.resolve(url);
            Files.createDirectories(file.getParent());
            Files.write(file, s.readAllBytes());
        } catch (IOException e) {
            throw new KDException("temp file " + name + ": " + e.getMessage());
        }
        return url;
    }
}
