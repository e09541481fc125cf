/*
 * Builds a code-to-name map of declaration types from DeclareTypeEnum.
 */
package kd.taxc.tsate.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 申报表类型（模板类型）常量
 */
public class TemplateTypeConstant {

    /** 申报表类型编码 → 名称 */
    public static Map<String, String> getNsrtypemap() {
        // LinkedHashMap keeps the enum's declaration order. Names are loaded again on each call,
        // and the returned map rejects changes.
        Map<String, String> map = new LinkedHashMap<>();
        for (DeclareTypeEnum type : DeclareTypeEnum.values()) {
            map.put(type.getCode(), type.getName());
        }
        return Collections.unmodifiableMap(map);
    }
}
