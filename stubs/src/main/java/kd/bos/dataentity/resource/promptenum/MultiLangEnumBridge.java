// 宿主平台替身（stand-in for the host platform）：枚举中的多语言文本，原样返回。
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }
}
