/*
 * Retained at runtime so the listed MDM values can be read from a module class by reflection. It
 * may be placed only on types.
 */
package net.quaritor.mobicontrol.module;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.quaritor.mobicontrol.api.Mdm;

/**
 * Restricts a module to the listed MDM APIs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CompatibleMdm {
    Mdm[] value();
}
