// 宿主平台替身（stand-in for the host platform）：页面缓存，同一页面的各次请求间保留字符串值。
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
