package org.tmatesoft.util;

/**
 * Annotation that marks code with an optional note, empty by default.
 */
public @interface ToDiscuss {

    String value() default "";

}
