// Stand-in of the platform's toolbar, not the platform: a click of an item from the server runs the item's operation.
package kd.bos.form.control;

public class Toolbar extends Control {

    public void itemClick(String itemKey, String operationKey) {
        shown.put("clicked", itemKey);
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        option.setVariableValue("itemkey", itemKey);
        view.invokeOperation(operationKey, option);
    }
}
