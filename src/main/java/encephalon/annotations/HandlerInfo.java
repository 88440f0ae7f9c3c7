package main.java.encephalon.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path of a handler method below the uri it is registered under; a segment written (name)
 * matches any value, handed to the method as the parameter name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandlerInfo {
	String schema();
}
