package tv.danmaku.ijk.media.momoplayer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 被native调用
 * This annotation is used by the SDK to decide which methods need to be kept in proguard.cfg to ensure the SDK continue to compile and run. Annotated methods will be referenced by the native part of the SDK (e.g.: “case METHOD_1” in jni code)
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
    // Optional label for the method, empty by default. With CLASS retention it cannot be read
    // through reflection at runtime.
    String value() default "";
}
