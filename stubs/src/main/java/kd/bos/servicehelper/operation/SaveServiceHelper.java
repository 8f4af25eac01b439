/* Stand-in for the platform's save service: the save operation stores the rows and succeeds. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    /**
     * The option is ignored and no validation runs: every row is stored and the result is always a
     * success, whereas the platform's save operation can fail.
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.put(dataEntity);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
