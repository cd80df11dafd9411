package net.jalreto.asynchrmi;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Define the task to run. Just extend this class, and implement the execute() method.
 */
public abstract class RMITask<T> {
    protected InitialContext rmi;
    protected Map<String, T> parameters;

    /**
     * Each call opens a new naming context from props; cleanup() closes the latest one.
     */
    public void configure(Hashtable<Object, Object> props) throws NamingException {
        rmi = new InitialContext(props);
    }

    public abstract T execute() throws Exception;

    /**
     * Does nothing if configure() never ran.
     */
    public void cleanup() throws NamingException {
        if (rmi != null)
            rmi.close();
    }

    public InitialContext getContext() { return rmi; }

}
