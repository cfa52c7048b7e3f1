/*
 * Shows confirmation dialogs for a form plugin with localized button texts, and routes the user's
 * choice back to that plugin through a callback tagged with callBackId. The three-argument
 * overload loads the default texts and delegates to the five-argument one, while the cancel-only
 * variant builds its own dialog.
 */
package kd.tdc.caqm.formplugin.web.common;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormCommonService {

    /**
     * 弹窗默认调用
     */
    public static void showDefaultConfirm(AbstractFormPlugin abstractFormPlugin,String confirmValue, String callBackId){
        String yesMsg= ResManager.loadKDString("确认切换", "FormCommonService_0","tdc-caqm-formplugin");
        String cancelMsg=  ResManager.loadKDString("返回编辑", "FormCommonService_1","tdc-caqm-formplugin");
        // The default texts come from the tdc-caqm-formplugin resource bundle, so they follow the
        // user's language.
        showDefaultConfirm(abstractFormPlugin,confirmValue,callBackId,yesMsg,cancelMsg);
    }


    public static void showDefaultConfirm(AbstractFormPlugin abstractFormPlugin,String confirmValue,String callBackId,String yesMsg,String cancelMsg){
        //按钮文本
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        // The keys are MessageBoxResult integer values, so each text replaces the caption of the
        // matching button.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancelMsg);
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesMsg);

        // The listener hands the answer to the plugin's confirm callback with callBackId, so the
        // caller must check for that id there.
        abstractFormPlugin.getView().showConfirm(confirmValue, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, abstractFormPlugin), btnNameMaps);

    }
    public static void showDefaultCancelConfirm(AbstractFormPlugin abstractFormPlugin,String confirmValue,String callBackId){

        String cancelMsg=  ResManager.loadKDString("我知道了", "FormCommonService_2","tdc-caqm-formplugin");
        HashMap<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), cancelMsg);

        abstractFormPlugin.getView().showConfirm(confirmValue, "", MessageBoxOptions.None, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, abstractFormPlugin), btnNameMaps);

    }
}
