/*
 * Hides some workbench toolbar controls and caches permission condition info for the board plugins
 * in this package, which read keys such as caqm_cerplan from their parent view's page cache. After
 * data binding, and again whenever the floating menu's "refresh" item is clicked,
 * PermInfoService's map is written into this view's page cache as Base64-serialized PermInfoBo
 * values under the map's own keys.
 */
package kd.tdc.caqm.formplugin.web.workbench;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.pluginnew.GridContainerPlugin;
import kd.tdc.caqm.bussiness.formservice.workbench.PermInfoService;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;

public class AppWorkBenchPlugin extends GridContainerPlugin {
    private static final PermInfoService PERMINFO_SERVICE = new PermInfoService();
    private static final Log logger = LogFactory.getLog(AppWorkBenchPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // 注册浮窗内容条目点击事件
        addItemClickListeners("floatmenu");
    }


    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        setControlVisible();
        cachePermInfo();
    }

    private void setControlVisible() {
        // The second call re-shows three of the six keys hidden here, so the net result is that
        // only reset, saveas and setdefault stay hidden; swapping the two calls would hide all
        // six.
        getView().setVisible(Boolean.FALSE, "reset", "saveas", "setdefault", "adjustlayout", "switch", "refresh");
        getView().setVisible(Boolean.TRUE,"adjustlayout", "switch", "refresh");
    }

    /**
    * @description 缓存授权条件信息
    */
    private void cachePermInfo() {
        Map<String, PermInfoBo> permInfoBoMap = PERMINFO_SERVICE.queryPermInfoByEntityName();
        logger.info("permInfoBoMap mapresult:" + permInfoBoMap.toString());
        // Each entry overwrites any earlier value under the same key, so a refresh replaces stale
        // permission info instead of adding to it.
        permInfoBoMap.forEach((k, v) -> {
            getView().getPageCache().put(k, SerializationUtils.serializeToBase64(v));
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if("refresh".equals(itemKey)) {
            cachePermInfo();
        }
    }

}
