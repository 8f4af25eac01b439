/* Stand-in for the platform's operation error info: level, message and the primary key of the row. */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private String errorLevel;
    private String message;
    private Object pkValue;

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
