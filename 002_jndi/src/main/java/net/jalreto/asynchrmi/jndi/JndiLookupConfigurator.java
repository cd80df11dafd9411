package net.jalreto.asynchrmi.jndi;

import java.lang.reflect.Field;

import javax.naming.NamingException;

import net.jalreto.asynchrmi.RMITask;
import net.jalreto.asynchrmi.RMITaskConfigurator;

/**
 * Performs JNDI lookups for the fields of a task that are annotated with {@link JndiLookup}.
 * 
 */
public class JndiLookupConfigurator implements RMITaskConfigurator {

	/**
	 * Assigns each annotated field declared by the task's class the object looked up
	 * under the annotation's name in the task's context.
	 * 
	 * @param task
	 *            the task.
	 * @return the task.
	 */
	public RMITask configure(RMITask task) throws ConfigurationException {

		// Only fields declared by the task's own class are scanned; inherited annotated fields are
		// left unset.
		for (Field field : task.getClass().getDeclaredFields()) {
			field.setAccessible(true);
			JndiLookup annotation = field.getAnnotation(JndiLookup.class);
			if (annotation != null) {
				String jndi = annotation.value();
				try {
					Object lookedUp = task.getContext().lookup(jndi);
					// A looked-up object whose type doesn't match the field raises
					// IllegalArgumentException, which isn't wrapped below.
					field.set(task, lookedUp);
				} catch (NamingException | IllegalAccessException e) {
					// The first failure stops the scan, so fields assigned earlier keep their
					// values.
					throw new RMITaskConfigurator.ConfigurationException(
							"ConfigurationException [field="
									+ field.getName() + ", jndi=" + jndi + "]",
							e);
				}
			}
		}
		return task;
	}
}
