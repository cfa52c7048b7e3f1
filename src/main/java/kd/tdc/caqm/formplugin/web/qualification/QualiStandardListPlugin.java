/*
 * Refreshes the qualification standard list whenever a form opened from it closes. When the list
 * was opened with source "CerApplyCommonPlugin#beforeF7Select" and the query already filters on
 * id, it also drops the datastatus and bsed filters.
 */
package kd.tdc.caqm.formplugin.web.qualification;

import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

public class QualiStandardListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        //是否是从资质认定申请处打开
        if (customParams.get("source") != null
                && "CerApplyCommonPlugin#beforeF7Select".equals(customParams.get("source").toString())) {
            // Only filters on exactly the "id" property count; without one, every filter is left
            // untouched.
            List<QFilter> collect = qFilters.stream().filter(filter -> "id".equals(filter.getProperty())).collect(Collectors.toList());
            //已按id过滤时 移除数据状态、业务结束的过滤条件
            if (CollectionUtils.isEmpty(collect)) {
                return;
            } else {
                removeQFilter(qFilters, Sets.newHashSet("datastatus", "bsed"));
            }
        }
    }

    /**
     * Removes, in place through the iterator, every filter whose property is in the given set, for
     * example both a datastatus and a bsed filter.
     */
    private void removeQFilter(List<QFilter> qFilters, Set<String> removePropertySet) {
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();
            if (removePropertySet.contains(property)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The empty action id means any closing form triggers the refresh in closedCallBack.
        String key = "";
        e.getParameter().setCloseCallBack(new CloseCallBack(this, key));
    }
}
