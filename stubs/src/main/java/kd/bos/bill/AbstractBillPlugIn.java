// 宿主平台替身（stand-in for the host platform）：单据插件基类；也可挂在列表上（列表只对它调用表单事件与操作事件）。
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
