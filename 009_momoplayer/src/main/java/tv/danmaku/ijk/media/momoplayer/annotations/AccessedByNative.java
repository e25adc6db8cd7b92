package tv.danmaku.ijk.media.momoplayer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 被本地代码访问
 * This annotation is used by the SDK to
 * decide which fields need to be kept in proguard.cfg to ensure the SDK continue to compile and run.
 * Annotated fields will be referenced by the native part of the SDK
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface AccessedByNative {
}
