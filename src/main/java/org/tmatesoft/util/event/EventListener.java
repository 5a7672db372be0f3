/*
 * Annotation kept at run time for listener methods, holding a description, a log level that
 * defaults to UNDEFINED, and two flags named ignoreFailure and currentActivityOnly, both off by
 * default.
 */
package org.tmatesoft.util.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {

    String value() default "generic event listener";

    GxLogLevel level() default GxLogLevel.UNDEFINED;

    boolean ignoreFailure() default false;

    boolean currentActivityOnly() default false;

}
