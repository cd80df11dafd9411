package net.jalreto.asynchrmi.jndi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation placed onto a field to look up from JNDI and assign to this field.
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JndiLookup {
	
	/**
	 * The name to lookup in the JNDI Context.
	 *
	 * @return the name to lookup from JNDI Context.
	 */
	String value();
}
