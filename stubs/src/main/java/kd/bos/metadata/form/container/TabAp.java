// Stand-in of the platform's tab metadata, not the platform: createControl gives the map the client would get.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.metadata.form.ControlAp;

public class TabAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private int tabStyle;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    /** The runtime tab: a container of one tab page per item. */
    public Container buildRuntimeControl() {
        Container tab = new Container();
        tab.setKey(key);
        for (ControlAp item : items) {
            TabPage page = new TabPage();
            page.setKey(item.getKey());
            tab.getItems().add(page);
        }
        return tab;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("tabStyle", tabStyle);
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
