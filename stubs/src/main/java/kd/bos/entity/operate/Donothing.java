// 宿主平台替身（stand-in for the host platform）：无动作的操作，只触发插件事件。
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Donothing extends AbstractOperate {
}
