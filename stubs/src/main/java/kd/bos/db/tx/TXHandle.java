/* Stand-in for the platform's transaction handle: records rollback marks; the store applies saves at once. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
        TX.closed(this);
    }
}
