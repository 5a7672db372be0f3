/*
 * Annotation kept at run time for methods or types, holding a free-form description;
 * GxActivityCompletedEvent carries it.
 */
package org.tmatesoft.util.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Canceller {

    String value() default "generic canceller";

}
