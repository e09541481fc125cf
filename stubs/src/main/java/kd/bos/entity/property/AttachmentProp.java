// 宿主平台替身（stand-in for the host platform）：附件字段（行的 fbasedataid 指向附件）。
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

public class AttachmentProp extends FieldProp {
    public AttachmentProp(JSONObject f) {
        super(f);
    }
}
