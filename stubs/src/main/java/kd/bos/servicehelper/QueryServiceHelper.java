/* Stand-in for the platform's query service: existence checks on the stand-in store. */
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.select(entityName, filters).isEmpty();
    }
}
