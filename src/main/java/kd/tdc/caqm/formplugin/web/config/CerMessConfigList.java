/*
 * Before the list columns are built, passes the column-creation arguments to a shared form service
 * together with the fixed field keys number, name and notify; that service decides how the columns
 * are handled.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.ServiceFactory;
import kd.tdc.caqm.bussiness.formservice.CaqmFormService;

public class CerMessConfigList extends HRDataBaseList {

    private final CaqmFormService FORM_SERVICE = ServiceFactory.getService(CaqmFormService.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 按指定字段处理列表列
        List<String> fieldKeyList = Stream.of("number", "name", "notify").collect(Collectors.toList());
        FORM_SERVICE.beforeCreateListColumns(args, fieldKeyList);
    }
}
