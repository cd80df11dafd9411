/*
 * Declares staged task chaining: then adds a stage, and activate starts the chain.
 */
package net.jalreto.asynchrmi;

import java.util.concurrent.Future;

public interface ChainBuilder<T> {
    ChainBuilder<T> then(ChainableRMITask... tasks);
    Future<T> activate();
}
