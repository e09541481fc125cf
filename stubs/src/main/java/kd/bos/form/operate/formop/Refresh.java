// 宿主平台替身（stand-in for the host platform）：刷新操作；成功后列表重新取数（见 host.ListForm）。
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class Refresh extends AbstractOperate {
}
