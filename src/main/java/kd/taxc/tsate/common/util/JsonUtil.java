package kd.taxc.tsate.common.util;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/**
 * JSON 工具
 */
public class JsonUtil {

    /** 把 JSON 文本转为对象（转为 Map 时嵌套的对象也是 Map）；空文本或不是合法 JSON 时返回 null */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            return null;
        }
    }
}
