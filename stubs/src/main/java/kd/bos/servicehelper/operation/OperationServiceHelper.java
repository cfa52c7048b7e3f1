// Stand-in of the platform's operation service, not the platform: save/submit/delete on host.Store.
package kd.bos.servicehelper.operation;

import host.FormHost;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        FormHost.logOperation(entity, operateKey, java.util.Arrays.toString(pks), option);
        return FormHost.execute(operateKey, entity, pks);
    }
}
