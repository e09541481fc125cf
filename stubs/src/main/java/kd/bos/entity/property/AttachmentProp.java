// 宿主平台替身（stand-in for the host platform）：附件字段的类型；元数据不声明附件字段，只供按类型判断。
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class AttachmentProp extends FieldProp {
    public AttachmentProp(JSONObject f) {
        super(f);
    }
}
