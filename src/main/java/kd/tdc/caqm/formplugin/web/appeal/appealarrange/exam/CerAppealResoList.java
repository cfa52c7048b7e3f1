/*
 * List plugin showing appeal-resolution records handled by the current user in one of three
 * resolution statuses. Its data provider post-processes each loaded page. For every row it looks
 * up organisation user information by the row's application and handler, caching results by
 * application. It replaces the displayed handler name and number when the lookup's bosuser matches
 * the handler id.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealResoStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;

/**
 * @description: 认证异议待处理列表
 */
public class CerAppealResoList extends HRCoreBaseList {
    private final CaqmFormService FORM_SERVICE =
            ServiceFactory.getService(CaqmFormService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE =
            ServiceFactory.getService(ArrangeApplicationService.class);


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // 过滤出处理人是自己的数据
        List<QFilter> filterList = new ArrayList<>();
        // The handler is matched by equality against the logged-in user's id.
        QFilter handlerFilter = new QFilter("handler.id", "=",
                RequestContext.get().getCurrUserId());

        // 过滤状态
        QFilter statusFilter = new QFilter("appealresostatus",
                "in",
                Stream.of(AppealResoStatusEnum.RESOLUTION_NO.getNumber(),
                        AppealResoStatusEnum.RESOLUTION_DONE.getNumber(),
                        AppealResoStatusEnum.RESOLUTION_STOP.getNumber()).collect(
                        Collectors.toList()));

        filterList.add(handlerFilter);

        filterList.add(statusFilter);
        // Both filters are appended together after the base plugin's filters.
        setFilterEvent.getQFilters().addAll(filterList);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Column setup is delegated to the form service with the person avatar and name fields.
        FORM_SERVICE.beforeCreateListColumns(args,
                Stream.of("person.headsculpture", "person.name").collect(Collectors.toList()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The default provider is swapped out so that handler name and number are resolved once
        // per application on each page.
        args.setListDataProvider(new JudgeNameDataProvider());
    }

    /**
     * @description: 姓名优先使用审核人分录的人员姓名
     */
    static class JudgeNameDataProvider extends ListDataProvider {

        /**
         * Each row's handler and application drive a lookup, cached per application, and its
         * result overwrites handler.name and handler.number on that row. setFilter restricts
         * rows to a single handler.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection superList = super.getData(start, limit);

            // An empty page is returned as is, before any row is read.
            if (superList.isEmpty()) {
                return superList;
            }

            // The first row stands for the whole page: if it lacks handler or cerapply, no row is
            // rewritten.
            if (!superList.get(0).containsProperty("handler") || !superList.get(0).containsProperty("cerapply")) {
                return superList;
            }

            // Keyed by application id only. The lookup uses the handler of the first row with that
            // application, and later rows of the same application reuse that result.
            Map<Long, Map<String, String>> lookupCache = new HashMap<>();
            superList.forEach(dynamicObject -> {
                Long bosUserId = dynamicObject.getLong("handler.id");
                Long applyId = dynamicObject.getLong("cerapply.id");
                Map<String, String> outCommOrgUserMap = lookupCache.computeIfAbsent(applyId,
                        id -> CommBusinessLogic.getCommOrgUserInfo(id, "CM", bosUserId));
                // A row is rewritten only when bosuser equals the handler id as text. Handler 2002
                // with bosuser "2002" takes the looked-up name and number, while bosuser "2003" or
                // a null handler keeps the row's own values.
                String bosUserIdStr = outCommOrgUserMap.get("bosuser");
                if (bosUserId != null && HRStringUtils.equals(bosUserId.toString(), bosUserIdStr)) {
                    dynamicObject.set("handler.name", outCommOrgUserMap.get("name"));
                    dynamicObject.set("handler.number", outCommOrgUserMap.get("number"));
                }
            });

            return superList;
        }
    }


}
