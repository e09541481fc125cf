// 宿主平台替身（stand-in for the host platform）：实体属性接口。
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Object getValue(Object dataEntity);
}
