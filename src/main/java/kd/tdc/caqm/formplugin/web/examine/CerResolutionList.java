/*
 * Backs a list of resolution records limited to those the current user handles whose resostatus is
 * the RESOLUTION_NO, RESOLUTION_DONE or RESOLUTION_STOP number. setFilter adds these conditions to
 * the base list's filters, and column setup for the person photo and name is handed to the form
 * service. beforeCreateListDataProvider swaps in JudgeNameDataProvider, which after the base
 * provider loads a page may overwrite each row's handler name and number with values from
 * CommBusinessLogic.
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
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.application.service.ArrangeApplicationService;
import kd.tdc.caqm.bussiness.domain.examine.enums.ResolutionStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;

public class CerResolutionList extends HRCoreBaseList {
    private final CaqmFormService FORM_SERVICE = (CaqmFormService)ServiceFactory
        .getService(CaqmFormService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE = (ArrangeApplicationService)ServiceFactory
        .getService(ArrangeApplicationService.class);

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // person.headsculpture and person.name are the field keys passed to the form service for
        // this list's column setup.
        FORM_SERVICE.beforeCreateListColumns(args,
            Stream.of("person.headsculpture", "person.name").collect(Collectors.toList()));
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> filterList = new ArrayList<>();
        // The handler must equal the logged-in user id taken from the request context.
        QFilter handlerFilter = new QFilter("handler.id", "=", RequestContext.get().getCurrUserId());
        QFilter statusFilter = new QFilter("resostatus", "in",
            Stream
                .of(ResolutionStatusEnum.RESOLUTION_NO.getNumber(), ResolutionStatusEnum.RESOLUTION_DONE.getNumber(),
                    ResolutionStatusEnum.RESOLUTION_STOP.getNumber())
                .collect(Collectors.toList()));
        filterList.add(handlerFilter);
        filterList.add(statusFilter);
        // The new conditions are added after super.setFilter, so the base list's own filters stay
        // in place alongside them.
        setFilterEvent.getQFilters().addAll(filterList);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Installing the provider here routes every page fetch of this list through
        // JudgeNameDataProvider.getData.
        args.setListDataProvider(new JudgeNameDataProvider());
    }

    /**
     * Static nested class with no reference to the plugin; it uses only the base provider's rows
     * and the static CommBusinessLogic call.
     */
    static class JudgeNameDataProvider extends ListDataProvider {
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection superList = super.getData(start, limit);
            // An empty page is returned at once, which also keeps get(0) below from running on it.
            if (superList.isEmpty()) {
                return superList;
            }
            // The first row stands for the whole page: unless it has both handler and cerapply
            // properties, the page goes back unchanged.
            if (superList.get(0).containsProperty("handler")
                && superList.get(0).containsProperty("cerapply")) {
                // The handler name and number are resolved for each row from its own application.
                superList.forEach(dynamicObject -> {
                    Long bosUserId = dynamicObject.getLong("handler.id");
                    Long applyId = dynamicObject.getLong("cerapply.id");
                    Map<String, String> outCommOrgUserMap =
                        CommBusinessLogic.getCommOrgUserInfo(applyId, "CM", bosUserId);
                    String bosUserIdStr = outCommOrgUserMap.get("bosuser");
                    // The row's handler name and number are kept unless the handler is present
                    // and matches the returned bosuser. Rows where both handler.name and
                    // handler.number are null are left as they are.
                    if (bosUserId != null && HRStringUtils.equals(bosUserId.toString(), bosUserIdStr)
                        && (dynamicObject.getString("handler.name") != null
                        || dynamicObject.getString("handler.number") != null)) {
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
