/*
 * Container annotation that groups several Permission entries on one type; it is kept at runtime
 * so reflection can read them.
 */
package net.quaritor.mobicontrol.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several {@link Permission}s on one class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Permissions {
    /**
     * The permissions listed on the annotated class, one entry each.
     */
    Permission[] value();
}
