/*
 * Runtime annotation giving an event or activity class the level used for logging and listener
 * filtering.
 */
package org.tmatesoft.util.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Level {

    @NotNull GxLogLevel value() default GxLogLevel.TRACE;
}
