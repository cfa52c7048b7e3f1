// Stand-in of the platform's form operation, not the platform: the source of an operation's events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private final String operateKey;
    private final OperateOption option;
    private final IFormView view;
    private final kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData = new kd.bos.entity.datamodel.ListSelectedRowCollection();

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
        if (view instanceof kd.bos.list.IListView) {
            listSelectedData.addAll(((kd.bos.list.IListView) view).getSelectedRows());
        }
    }

    /** The rows of the list selected when the operation started (empty on a form). */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    /** The operation's name: the host has no operation metadata, so its key. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        return new kd.bos.dataentity.entity.LocaleString(operateKey);
    }
}
