// 宿主平台替身（stand-in for the host platform）：向客户端推送控件属性的服务（IFormView.getService 取得；每次推送记为视图的一个效果）。
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);
}
