package kd.tdc.caqm.formplugin.web.workbench;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.formplugin.web.formservice.workbench.ToDoListDefaultService;

/**
 * 新工作台通用过滤容器初始化插件
 * */
public class WorkBenchCommonFilterContainerInitPlugin extends HRCoreBaseList {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Passed on exactly as given. It is null when the caller set no "defaultBosOrg" custom
        // parameter.
        Object bosOrgId = customParams.get("defaultBosOrg");
        ToDoListDefaultService.setListDefaultValues(args, customParams, bosOrgId, this.getView());
    }
}
