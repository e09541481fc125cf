/*
 * Runtime retention is needed because the strategy factory reads value() by reflection. Each entry
 * is one channel number that the annotated strategy serves.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注凭证下载策略适用的通道编号（tsate_channel.number）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SbpzChannel {
    String[] value();
}
