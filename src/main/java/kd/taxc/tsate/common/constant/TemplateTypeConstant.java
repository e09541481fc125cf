package kd.taxc.tsate.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 申报表类型（模板类型）常量
 */
public class TemplateTypeConstant {

    private static final Map<String, String> NSRTYPE_MAP = new LinkedHashMap<>();

    static {
        NSRTYPE_MAP.put("zzsybnsr", "增值税一般纳税人");
        NSRTYPE_MAP.put("zzsxgmnsr", "增值税小规模纳税人");
        NSRTYPE_MAP.put("zdsybs_yd", "重点税源报送（月度）");
        NSRTYPE_MAP.put("qysdsjb", "企业所得税月（季）度预缴");
        NSRTYPE_MAP.put("FR0002", "个人所得税工资薪金所得");
        NSRTYPE_MAP.put("FR0003", "个人所得税分月分期所得");
        NSRTYPE_MAP.put("qtsf_tysbb", "其他税费通用申报");
        NSRTYPE_MAP.put("qtsf_fsstysbb", "其他税费非税收入通用申报");
    }

    /** 申报表类型编码 → 名称 */
    public static Map<String, String> getNsrtypemap() {
        return Collections.unmodifiableMap(NSRTYPE_MAP);
    }
}
