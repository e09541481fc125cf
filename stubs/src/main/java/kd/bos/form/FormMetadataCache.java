// 宿主平台替身（stand-in for the host platform）：表单元数据缓存：表单的配置（标题为元数据中表单或实体的名称）；没有该表单时为 null。
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        JSONObject form = host.Meta.form(formId);
        if (form != null) {
            return new FormConfig(form.getString("name"));
        }
        return host.Meta.entities().containsKey(formId) ? new FormConfig(host.Meta.entity(formId).getDisplayName().getLocaleValue()) : null;
    }
}
