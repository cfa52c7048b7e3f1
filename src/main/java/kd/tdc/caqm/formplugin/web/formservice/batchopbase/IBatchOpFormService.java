package kd.tdc.caqm.formplugin.web.formservice.batchopbase;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量操作的Service接口
 *
 */
public interface IBatchOpFormService {
    /**
     * 批量操作前的校验
     *
     * @param args
     * @param operateKey
     * @param formPlugin
     */
    void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey,
        AbstractFormPlugin formPlugin);

    /**
     * 批量操作的回调
     *
     * @param closedArgs
     * @param opKey
     * @param formPlugin
     * @param option
     */
    void doOperationClosedCallBack(Object closedArgs, String opKey, AbstractFormPlugin formPlugin,
        OperateOption option);

    /**
     * 批量的操作后
     *
     * @param formPlugin
     */
    void doOperationConfirmCallBack(AbstractFormPlugin formPlugin);

    /**
     * 批量操作的刷新
     *
     * @param operationEventArgs
     * @param formPlugin
     */
    void refreshAfterDoOperation(AfterDoOperationEventArgs operationEventArgs,
        AbstractFormPlugin formPlugin);
}
