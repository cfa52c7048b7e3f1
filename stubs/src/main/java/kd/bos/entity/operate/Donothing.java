// Stand-in of the platform, not the platform: an operation that does nothing on the server (view file: op.KEY = donothing).
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option, view);
    }
}
