/*
 * Adapts RMITask to chains: the ChainResult set by the runner is handed to the stage's execute and
 * returned as the task result.
 */
package net.jalreto.asynchrmi;

public abstract class ChainableRMITask<T> extends RMITask<ChainResult> {
    private ChainResult result;
    public void setResultHolder(ChainResult result) { this.result = result; }

    @Override
    public final ChainResult execute() throws Exception {
        execute(result);
        return result;
    }

    public abstract void execute(ChainResult resultHolder) throws Exception;

}
