// 宿主平台替身（stand-in for the host platform）：批量下载请求：压缩包名与其中的文件（包内文件名、文件服务路径）。
package kd.bos.fileservice;

public class BatchDownloadRequest {
    private final String name;
    private File[] files = new File[0];

    public BatchDownloadRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public File[] getFiles() {
        return files;
    }

    public void setFiles(File[] files) {
        this.files = files;
    }

    public static class File {
        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
