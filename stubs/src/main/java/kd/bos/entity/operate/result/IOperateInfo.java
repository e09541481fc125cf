// 宿主平台替身（stand-in for the host platform）：操作的一条错误或校验信息。
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
