/*
 * Narrows the appeal communication list to records the current user handles whose communication
 * status is SUBMIT_NO, HAS_ABANDON or APPEAL_DONE, and lets the shared form service shape the list
 * columns using the person's head picture and name fields.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealcomm;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.domain.appeal.enums.AppealCommStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;

/**
 * 申诉沟通列表插件
 */
public class AppealCommList extends HRCoreBaseList {

    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        List<QFilter> filterList = new ArrayList<>();

        //只能看到自己的
        QFilter handlerFilter = new QFilter("handler.id", "=", RequestContext.get().getCurrUserId());
        // A record with another status, or another handler, is left out; the two filters are added
        // as separate entries, so a row must pass both.
        QFilter statusFilter = new QFilter("commstatus", "in", Stream.of(AppealCommStatusEnum.SUBMIT_NO.getNumber(),
                AppealCommStatusEnum.HAS_ABANDON.getNumber(), AppealCommStatusEnum.APPEAL_DONE.getNumber()).collect(Collectors.toList()));
        filterList.add(handlerFilter);
        filterList.add(statusFilter);
        // Appended after the base class has filled the filter list, so these conditions are added
        // to its filters and do not replace them.
        setFilterEvent.getQFilters().addAll(filterList);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        FORM_SERVICE.beforeCreateListColumns(args, Stream.of("person.headsculpture", "person.name").collect(Collectors.toList()));
    }
}
