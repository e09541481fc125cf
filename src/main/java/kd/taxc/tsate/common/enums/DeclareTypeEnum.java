/*
 * Lists the supported declaration types with their code, tax category code and localized name, and
 * finds a type from a code or a base-data id. The id equals the code, so both lookups run through
 * the same loop.
 */
package kd.taxc.tsate.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 申报表类型：编码即申报表类型基础资料（tsate_declaretype）的主键与编号；
 * 税种为其所属的税收征收项目代码（bd_taxcategory 的编号），不对应单一税种时为空
 */
public enum DeclareTypeEnum {
    /**
     * Both VAT types share category 10101 and both personal income tax types share 10106, so a
     * category alone cannot pick out one type.
     */
    ZZSYBNSR("zzsybnsr", "10101", new MultiLangEnumBridge("增值税一般纳税人", "DeclareTypeEnum_0", "taxc-tsate-formplugin")),
    ZZSXGMNSR("zzsxgmnsr", "10101", new MultiLangEnumBridge("增值税小规模纳税人", "DeclareTypeEnum_1", "taxc-tsate-formplugin")),
    ZDSYBS_YD("zdsybs_yd", null, new MultiLangEnumBridge("重点税源报送（月度）", "DeclareTypeEnum_2", "taxc-tsate-formplugin")),
    QYSDSJB("qysdsjb", "10104", new MultiLangEnumBridge("企业所得税月（季）度预缴", "DeclareTypeEnum_3", "taxc-tsate-formplugin")),
    FR0002("FR0002", "10106", new MultiLangEnumBridge("个人所得税工资薪金所得", "DeclareTypeEnum_4", "taxc-tsate-formplugin")),
    FR0003("FR0003", "10106", new MultiLangEnumBridge("个人所得税分月分期所得", "DeclareTypeEnum_5", "taxc-tsate-formplugin")),
    QTSF_TYSBB("qtsf_tysbb", null, new MultiLangEnumBridge("其他税费通用申报", "DeclareTypeEnum_6", "taxc-tsate-formplugin")),
    QTSF_FSSTYSBB("qtsf_fsstysbb", null, new MultiLangEnumBridge("其他税费非税收入通用申报", "DeclareTypeEnum_7", "taxc-tsate-formplugin"));

    /**
     * Codes mix case: most are lowercase, but FR0002 and FR0003 are uppercase. Lookups compare
     * them exactly.
     */
    private final String code;
    private final String taxCategory;
    private final MultiLangEnumBridge name;

    DeclareTypeEnum(String code, String taxCategory, MultiLangEnumBridge name) {
        this.code = code;
        this.taxCategory = taxCategory;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The name is loaded from the language bridge on each call, so it follows the current
        // language.
        return name.loadKDString();
    }

    public String getTaxCategory() {
        return taxCategory;
    }

    /** 按编码取类型，未知或为空时返回 null */
    public static DeclareTypeEnum valueOfCode(String code) {
        for (DeclareTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** 按申报表类型基础资料的主键取类型（主键即编码），未知时返回 null */
    public static DeclareTypeEnum valueOfId(String id) {
        // The id is passed straight through, so a null or unknown id gives null.
        return valueOfCode(id);
    }
}
