/*
 * Backs a list of examination records limited to those the current user handles whose
 * examinestatus is the EXAMINE_DONE, EXAMINE_NO or EXAMINE_TERMINATE number. setFilter adds both
 * conditions to the base list's filters, and column setup for the person photo and name is handed
 * to the form service. A click on the person name link first reloads the record and cancels the
 * link if its stored handler is no longer the current user. beforeCreateListDataProvider swaps in
 * JudgeNameDataProvider, which rewrites each page's handler name and number from CommBusinessLogic
 * after the base provider loads the rows.
 */
package kd.tdc.caqm.formplugin.web.examine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.application.service.ExamineApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;

public class CerExamineList extends HRCoreBaseList {
    private final CaqmFormService FORM_SERVICE = (CaqmFormService)ServiceFactory
        .getService(CaqmFormService.class);
    private final ExamineApplicationService examineApplicationService =
        (ExamineApplicationService)ServiceFactory.getService(ExamineApplicationService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService)ServiceFactory
        .getService(ArrangeApplicationService.class);
    private final ExamineApplicationService EXAMINE_SERVICE =
        (ExamineApplicationService)ServiceFactory.getService(ExamineApplicationService.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> filterList = new ArrayList<>();
        // The handler must equal the logged-in user id taken from the request context.
        QFilter handlerFilter = new QFilter("handler.id", "=", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("examinestatus", "in",
            Stream.of(ExamineStatusEnum.EXAMINE_DONE.getNumber(), ExamineStatusEnum.EXAMINE_NO.getNumber(),
                ExamineStatusEnum.EXAMINE_TERMINATE.getNumber()).collect(Collectors.toList()));
        filterList.add(handlerFilter);
        filterList.add(statusFilter);
        // The new conditions are added after super.setFilter, so the filters the base list set
        // stay in place alongside them.
        setFilterEvent.getQFilters().addAll(filterList);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // person.headsculpture and person.name are the field keys passed to the form service for
        // this list's column setup.
        FORM_SERVICE.beforeCreateListColumns(args,
            Stream.of("person.headsculpture", "person.name").collect(Collectors.toList()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (StringUtils.equals("person_name", args.getHyperLinkClickEvent().getFieldName())) {
            // The focused record is reloaded with only id, examinestatus and handler, so the check
            // below uses the stored handler rather than the row shown in the list.
            DynamicObject dynamicObject = examineApplicationService.queryOneById("id,examinestatus,handler",
                Long.valueOf(getFocusRowPkId().toString()));
            // If the handler has changed since the list was loaded, a localized error notification
            // is shown and the link's default action is cancelled; otherwise the link proceeds.
            if (RequestContext.get().getCurrUserId() != dynamicObject.getLong("handler.id")) {
                getView().showErrorNotification(ResManager.loadKDString("当前单据状态已发生变更，请重新打开页面。",
                    "CerExamineList_0", "tdc-caqm-opplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Installing the provider here routes every page fetch of this list through
        // JudgeNameDataProvider.getData.
        args.setListDataProvider(new JudgeNameDataProvider());
    }

    /**
     * Static nested class, so it holds no reference to the plugin and works only from the base
     * provider's rows and the static CommBusinessLogic call.
     */
    static class JudgeNameDataProvider extends ListDataProvider {
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection superList = super.getData(start, limit);
            // An empty page is returned at once, which also keeps get(0) below from running on it.
            if (superList.isEmpty()) {
                return superList;
            }
            // Only the first row is checked for the handler and cerapply properties, standing for
            // the whole page; without both, the page goes back unchanged.
            if (superList.get(0).containsProperty("handler")
                && superList.get(0).containsProperty("cerapply")) {
                // Each row's handler and application drive its own lookup. The row's own handler name and
                // number are kept when the handler is null or the returned bosuser differs. The returned name
                // and number are used only when the ids match.
                superList.forEach(dynamicObject -> {
                    Long bosUserId = dynamicObject.getLong("handler.id");
                    Long applyId = dynamicObject.getLong("cerapply.id");
                    // One lookup is made per row, passing the application id, the CM code and the
                    // handler id.
                    Map<String, String> outCommOrgUserMap =
                        CommBusinessLogic.getCommOrgUserInfo(applyId, "CM", bosUserId);
                    String bosUserIdStr = outCommOrgUserMap.get("bosuser");
                    if (bosUserId != null && HRStringUtils.equals(bosUserId.toString(), bosUserIdStr)) {
                        dynamicObject.set("handler.name", outCommOrgUserMap.get("name"));
                        dynamicObject.set("handler.number", outCommOrgUserMap.get("number"));
                    }
                });
                // Rows are changed in place, so the same collection is handed back to the list.
                return superList;
            } else {
                return superList;
            }
        }
    }
}
