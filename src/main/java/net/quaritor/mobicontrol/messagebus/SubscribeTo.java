package net.quaritor.mobicontrol.messagebus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the destinations a {@link MessageListener} is registered for on the {@link MessageBus}
 * when the injector creates it (see {@link NotificationModule}).
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubscribeTo {
    String[] destinations();
}
