// 宿主平台替身（stand-in for the host platform）：列表模型；字段控制规则在替身中不起作用。
package kd.bos.entity.datamodel;

public interface IListModel {
    void setFieldCotnrolRules(Object rules);
}
