// Stand-in of the sibling app (tdcs), not the sibling app: its picker of the members of a certification group.
package kd.tdc.tdcs.formplugin.web.cergroup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Returns the members picked (custom parameter pkIds, tdcs_cergroupmember) as the picker does when its OK button is
 * pressed: btn, pkIds, name and number (joined with ";"), and the employees and committee members apart.
 */
public class CerGroupMemberF7Plugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        Object[] pkIds = (Object[]) getView().getFormShowParameter().getCustomParam("pkIds");
        List<Map<String, String>> employees = new ArrayList<>();
        List<Map<String, String>> ctteepers = new ArrayList<>();
        java.util.StringJoiner names = new java.util.StringJoiner(";");
        java.util.StringJoiner numbers = new java.util.StringJoiner(";");
        for (DynamicObject m : Store.get().query("tdcs_cergroupmember", new QFilter[] {new QFilter("id", "in", pkIds)}, null)) {
            Map<String, String> row = new HashMap<>(8);
            row.put("entryid", String.valueOf(m.getPkValue()));
            row.put("uniquekey", m.getString("uniquekey"));
            if (m.getBoolean("isemp")) {
                row.put("personId", String.valueOf(m.getLong("person.id")));
                row.put("employee", String.valueOf(m.getLong("employee.id")));
                row.put("empLoyeeName", m.getString("membername"));
                row.put("empLoyeeNum", m.getString("membernumber"));
                employees.add(row);
            } else {
                row.put("ctteeper", String.valueOf(m.getLong("ctteeper.id")));
                row.put("ctteeperName", m.getString("membername"));
                row.put("ctteeperNum", m.getString("membernumber"));
                row.put("ctteeperBosUserId", String.valueOf(m.getLong("bosuser.id")));
                ctteepers.add(row);
            }
            names.add(m.getString("membername"));
            numbers.add(m.getString("membernumber"));
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("btn", "btnok");
        data.put("pkIds", pkIds);
        data.put("employee", employees);
        data.put("ctteeper", ctteepers);
        data.put("name", names.toString());
        data.put("number", numbers.toString());
        getView().returnDataToParent(data);
        getView().close();
    }
}
