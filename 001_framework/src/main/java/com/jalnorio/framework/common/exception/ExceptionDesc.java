/*
 * Marks an int constant as an exception type code; value is the description buildTypes reads at
 * runtime, and i18n defaults to empty.
 */
package com.jalnorio.framework.common.exception;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
@Inherited
@Documented
public @interface ExceptionDesc {
    String value();
    String i18n() default "";
}
