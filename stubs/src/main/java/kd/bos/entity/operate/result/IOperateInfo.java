/* Stand-in for the platform's operation message (error or validation info) of one data row. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
