/*
 * Scans a fixed list of strategy classes for one whose SbpzChannel values contain the channel
 * number, and instantiates the first match by reflection.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按通道编号取标注了 {@link SbpzChannel} 的凭证下载策略（构造参数为通道 id 与编号）；没有策略的通道得到不支持下载的策略，从不返回 null
 */
public class SbpzChannelStrategyAnnotationBaseFactory {

    /**
     * A strategy is found only if it is listed here. It must also carry SbpzChannel, or
     * getAnnotation returns null and the value() call throws.
     */
    private static final List<Class<? extends ISbpzChannelStrategy>> STRATEGIES = Collections.singletonList(OnlineSbpzChannelStrategy.class);

    public static ISbpzChannelStrategy getStrategy(Long channelId, String channelNumber) {
        for (Class<? extends ISbpzChannelStrategy> cls : STRATEGIES) {
            if (Arrays.asList(cls.getAnnotation(SbpzChannel.class).value()).contains(channelNumber)) {
                try {
                    return cls.getConstructor(Long.class, String.class).newInstance(channelId, channelNumber);
                } catch (ReflectiveOperationException e) {
                    // A missing or failing constructor surfaces as an unchecked exception naming
                    // the class.
                    throw new IllegalStateException(cls.getName(), e);
                }
            }
        }
        return UNSUPPORTED;
    }

    /**
     * Shared stateless fallback with no support, no parameters and no matches. Channel number "4",
     * for example, is not in the online strategy's {1, 2}, so it ends up here.
     */
    private static final ISbpzChannelStrategy UNSUPPORTED = new ISbpzChannelStrategy() {
        @Override
        public boolean checkSupport() {
            return false;
        }

        @Override
        public List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain) {
            return new ArrayList<>();
        }

        @Override
        public boolean match(Map<String, Object> params, DynamicObject sbpz) {
            return false;
        }
    };
}
