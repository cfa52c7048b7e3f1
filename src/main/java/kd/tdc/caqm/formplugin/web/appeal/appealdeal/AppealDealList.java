/*
 * Lists employee appeals for handling. Only appeals in the done, in-progress or terminated appeal
 * status are shown, ordered by deal status ascending. Column creation is handed to the shared form
 * service along with the person's headsculpture and name fields.
 */
package kd.tdc.caqm.formplugin.web.appeal.appealdeal;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.domain.appeal.enums.EmpAppealStatusEnum;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;

public class AppealDealList extends HRCoreBaseList {

    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The status filter is added to the QFilters that the base class's setFilter has already
        // set up.
        QFilter statusFilter = new QFilter("appealstatus", "in",
                Stream.of(EmpAppealStatusEnum.APPEAL_DONE.getNumber(), EmpAppealStatusEnum.APPEAL_IN.getNumber(),
                        EmpAppealStatusEnum.APPEAL_TERMINATE.getNumber()).collect(Collectors.toList()));
        setFilterEvent.getQFilters().add(statusFilter);
        setFilterEvent.setOrderBy("dealstatus asc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The base beforeCreateListColumns is not called, so column handling for the two person
        // fields rests entirely with the form service.
        FORM_SERVICE.beforeCreateListColumns(args, Stream.of("person.headsculpture", "person.name")
                .collect(Collectors.toList()));
    }
}
