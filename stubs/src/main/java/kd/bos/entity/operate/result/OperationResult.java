/* Stand-in for the platform's operation result: success flag and the error / validation infos by row. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        infos.add(errorInfo);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }
}
