/* Stand-in for the platform's transactions: hands out handles and records those marked for rollback. */
package kd.bos.db.tx;

import kd.bos.stub.StandIns;

public class TX {

    public static TXHandle required(String name) {
        return new TXHandle(name);
    }

    public static TXHandle requiresNew() {
        return new TXHandle("");
    }

    static void closed(TXHandle handle) {
        if (handle.isRollback()) {
            StandIns.<String>list("tx.rollback").add(handle.getName());
        }
    }
}
