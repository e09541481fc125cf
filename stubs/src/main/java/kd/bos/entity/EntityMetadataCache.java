// 宿主平台替身（stand-in for the host platform）：实体元数据缓存；没有该实体时抛出异常。
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) host.Meta.entity(entity);
    }
}
