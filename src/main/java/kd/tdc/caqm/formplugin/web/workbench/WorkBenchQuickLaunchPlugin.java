/*
 * Handles clicks on workbench quick-launch icons whose control key starts with "iconap". The key's
 * suffix indexes the JSON "nodeData" kept in the page cache, which gives a caqm menu id and from
 * it a form id. For the form ids in customFormIds, the user's permission is checked, an add-new
 * form is opened and the default click is cancelled; a failed check instead shows a message and
 * cancels. Other form ids are passed on to super.click.
 */
package kd.tdc.caqm.formplugin.web.workbench;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.portal.pluginnew.QuickLaunchPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;

public class WorkBenchQuickLaunchPlugin extends QuickLaunchPlugin {

    private CaqmFormService FORM_SERVICE = new CaqmFormService();

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        // Stays "" for a source that is not a Control, so the prefix test fails and only
        // super.beforeClick runs.
        String btnName = "";
        Object source = evt.getSource();
        if (source instanceof Control) {
            btnName = ((Control) source).getKey();
        }

        if(btnName.startsWith("iconap")){
            // With no cached nodeData, returns without cancelling, so the default handling stays
            // in place.
            Object obj = this.getPageCache().get("nodeData");
            if(obj == null)
                return;
            Object nodeData = SerializationUtils.fromJsonString(obj.toString(), Map.class);
            // For example, key "iconap3" gives index "3", and nodeData.get("3") supplies the menu
            // id under "cache_sel_menuId".
            String index = btnName.substring("iconap".length());
            Map<String, Object> nodeInfo = (Map<String, Object>)((Map)nodeData).get(index);
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo("caqm", (String)nodeInfo.get("cache_sel_menuId"));
            String formId = menu.getFormId();

            if (customFormIds.contains(formId)) {
                // Uses the same permission item as hasPerm. When the check fails, the message
                // names the menu and the click is cancelled.
                boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "caqm", formId, "4715a0df000000ac");
                if (hasPerm) {
                    if("caqm_cerplan".equals(formId)){
                        showAddNewPage("caqm_cerplan", null);
                        evt.setCancel(true);
                    } else if("caqm_cerapplybill".equals(formId)){
                        showAddNewPage("caqm_cerapplybill", null);
                        evt.setCancel(true);
                    }
                } else {
                    LocaleString name = menu.getName();
                    this.getView().showMessage(ResManager.loadKDString("无{0}的修改权限，请联系管理员。", "OpenPageUtils_1", "bos-portal-plugin", new Object[]{name}));
                    evt.setCancel(true);
                }
            } else {
                super.click(evt);
            }
        }
    }

    /**
     * Only these two form ids take the custom add-new path, and each of them has its own branch
     * above.
     */
    private static final Set<String> customFormIds = Sets.newHashSet("caqm_cerplan", "caqm_cerapplybill");

    /**
     * 新增权限
     */
    private void showAddNewPage(String formId, String formName) {
        // Checks the permission again through hasPerm before asking CaqmFormService to open the
        // add-new form in this view.
        if(hasPerm(formId)) {
            FORM_SERVICE.showAddNewForm(this.getView(), formId);
        } else {
            this.getView().showMessage(ResManager.loadKDString("无{0}的新增权限，请联系管理员。",
                    "WorkBenchQuickLaunchPlugin_1", "tdc-caqm-formplugin", new Object[]{formName}));
        }
    }

    /**
     * 是否有新增的权限
     */
    private boolean hasPerm(String formId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "caqm", formId, "4715a0df000000ac");
    }


}
