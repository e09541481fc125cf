// 宿主平台替身（stand-in for the host platform）：具体操作（保存、无动作等）的基类。
package kd.bos.form.operate;

public class AbstractOperate extends FormOperate {
}
