// 宿主平台替身（stand-in for the host platform）：文件服务。
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);
}
