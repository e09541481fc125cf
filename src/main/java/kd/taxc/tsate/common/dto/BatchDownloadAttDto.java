/*
 * Plain bean for one attachment to be zipped: file name, storage path, size, owning bill and
 * optional group folder. It has the implicit no-argument constructor and a getter and setter for
 * every field, which is what bean-style JSON mapping relies on.
 */
package kd.taxc.tsate.common.dto;

/**
 * 批量下载的一个附件（存入页面缓存时序列化为 JSON，故每个属性都有取值与赋值方法）。
 * dirName 为压缩包内的分组目录，未设置时所有附件同在一组。
 */
public class BatchDownloadAttDto {

    private String fileName;
    private String url;
    /**
     * The size is a primitive long, so an unset size reads as 0, not null.
     */
    private long fileSize;
    /**
     * The bill's primary key is held as text, next to the bill number, so each attachment can be
     * traced to its bill.
     */
    private String billPkId;
    private String billNumber;
    private String dirName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** 文件服务中的路径 */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** 字节数 */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }
}
