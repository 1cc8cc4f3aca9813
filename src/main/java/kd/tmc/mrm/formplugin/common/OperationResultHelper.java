/*
 * Builds one message from an operation result: its errors, one per line, or the operation's own
 * message when it reports no errors.
 */
package kd.tmc.mrm.formplugin.common;

import kd.bos.entity.operate.result.OperationResult;

/**
 * <p> 操作结果帮助类 </p>
 */
public class OperationResultHelper {

    /**
     * 失败操作的校验信息，每条一行；没有校验信息时取操作的提示信息
     */
    public static StringBuilder getErrorMsg(OperationResult result) {
        StringBuilder errorMsg = new StringBuilder();
        for (String error : result.getErrors()) {
            if (errorMsg.length() > 0) {
                errorMsg.append('\n');
            }
            errorMsg.append(error);
        }
        // This runs only when no error was appended; if the message is also null, the caller gets
        // an empty builder.
        if (errorMsg.length() == 0 && result.getMessage() != null) {
            errorMsg.append(result.getMessage());
        }
        return errorMsg;
    }
}
