package net.jalreto.asynchrmi;

/**
 * Prepares each task after its naming context opens; the task returned is the one that runs and
 * is cleaned up.
 */
public interface RMITaskConfigurator {

    RMITask configure(RMITask task) throws ConfigurationException;

    public static class ConfigurationException extends Exception {
        public ConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
