// Stand-in for the host platform's transaction handle. The in-memory store writes at once, so a
// rollback mark is recorded but undoes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
