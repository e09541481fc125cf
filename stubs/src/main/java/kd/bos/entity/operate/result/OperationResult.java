// 宿主平台替身（stand-in for the host platform）：操作结果。
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** 逐行的错误与校验信息（替身的操作只给出总的信息，这里为空） */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>();
    }
}
