// Stand-in of the platform's operation result, not the platform.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private int billCount;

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorOrValidateInfo.add(info);
        success = false;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }
}
