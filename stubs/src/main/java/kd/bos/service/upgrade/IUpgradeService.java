// 宿主平台替身（stand-in for the host platform）：数据升级服务，升级程序在执行脚本前调用。
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
