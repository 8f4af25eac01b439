/* Stand-in for the platform's ORM: ids drawn from the stand-in store's sequence. */
package kd.bos.orm;

import kd.bos.stub.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
