/*
 * Receives one task's outcome: completed with its result, or failed with its exception.
 */
package net.jalreto.asynchrmi;

public interface RMICallback<T> {
    public void completed(T result);
    public void failed(Throwable exception);
}
