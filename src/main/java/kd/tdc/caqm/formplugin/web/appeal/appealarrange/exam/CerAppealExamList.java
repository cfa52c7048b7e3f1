package kd.tdc.caqm.formplugin.web.appeal.appealarrange.exam;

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
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealExamStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;
import kd.tdc.caqm.bussiness.formservice.common.CommBusinessLogic;

/**
 * @description: 认证异议评审列表
 */
public class CerAppealExamList extends HRCoreBaseList {
    private final CaqmFormService FORM_SERVICE =
            ServiceFactory.getService(CaqmFormService.class);
    private final ArrangeApplicationService ARRANGE_SERVICE =
            ServiceFactory.getService(ArrangeApplicationService.class);


    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        // 过滤出处理人是自己的数据
        List<QFilter> filterList = new ArrayList<>();
        // Rows are limited to those whose handler is the current user, so every row in this list
        // shares one handler.
        QFilter handlerFilter = new QFilter("handler.id", "=",
                RequestContext.get().getCurrUserId());

        // 过滤状态
        // 已有评审、无需评审、中止
        QFilter statusFilter = new QFilter("appealexamstatus",
                "in",
                Stream.of(AppealExamStatusEnum.EXAMINE_DONE.getNumber(),
                        AppealExamStatusEnum.EXAMINE_NO.getNumber(),
                        AppealExamStatusEnum.EXAMINE_TERMINATE.getNumber()).collect(
                        Collectors.toList()));

        filterList.add(handlerFilter);

        filterList.add(statusFilter);
        setFilterEvent.getQFilters().addAll(filterList);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FORM_SERVICE.beforeCreateListColumns(args,
                Stream.of("person.headsculpture", "person.name").collect(Collectors.toList()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The default provider is replaced so that handler names are resolved per page.
        args.setListDataProvider(new JudgeNameDataProvider());
    }

    /**
     * @description: 姓名优先使用审核人分录的人员姓名
     */
    static class JudgeNameDataProvider extends ListDataProvider {

        /**
         * Name and number are resolved for each row from its own application and written to that
         * row. setFilter limits the rows to those of the current handler.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection superList = super.getData(start, limit);

            if (superList.isEmpty()) {
                return superList;
            }

            // If handler or cerapply is not among the loaded properties, rows are returned
            // unchanged.
            if (!superList.get(0).containsProperty("handler") || !superList.get(0).containsProperty("cerapply")) {
                return superList;
            }

            superList.forEach(dynamicObject -> {
                Long bosUserId = dynamicObject.getLong("handler.id");
                Long applyId = dynamicObject.getLong("cerapply.id");
                // The lookup uses this row's application id. It must return a map, because
                // the result is read without a null check.
                Map<String, String> outCommOrgUserMap = CommBusinessLogic.getCommOrgUserInfo(applyId,
                        "CM", bosUserId);
                String bosUserIdStr = outCommOrgUserMap.get("bosuser");
                // The looked-up name and number are used only when "bosuser" equals the handler id as
                // a string. For example, handler 1001 with bosuser "1001" takes the map values;
                // otherwise the row's own handler fields are kept.
                if (bosUserId != null && HRStringUtils.equals(bosUserId.toString(), bosUserIdStr)) {
                    dynamicObject.set("handler.name", outCommOrgUserMap.get("name"));
                    dynamicObject.set("handler.number", outCommOrgUserMap.get("number"));
                }
            });

            return superList;
        }
    }


}
