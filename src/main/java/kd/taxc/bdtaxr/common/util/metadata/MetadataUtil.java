/*
 * Passes straight through to the tsate MetadataUtil, so both packages build entity field lists the
 * same way.
 */
package kd.taxc.bdtaxr.common.util.metadata;

/**
 * 元数据工具（与税务直连的同名工具一致）
 */
public class MetadataUtil {

    /** 实体的全部表头字段，逗号分隔，以 id 开头 */
    public static String getAllFieldString(String entityNumber) {
        return kd.taxc.tsate.common.metadata.MetadataUtil.getAllFieldString(entityNumber);
    }
}
