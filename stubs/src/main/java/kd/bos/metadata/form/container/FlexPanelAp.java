// Stand-in of the platform's flex panel metadata, not the platform.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();
    private String direction;
    private String alignItems;
    private String justifyContent;
    private boolean wrap = true;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("direction", direction);
        control.put("alignItems", alignItems);
        control.put("justifyContent", justifyContent);
        control.put("wrap", wrap);
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }

    /** The runtime panel: a container of one container per item. */
    public kd.bos.form.container.Container buildRuntimeControl() {
        kd.bos.form.container.Container panel = new kd.bos.form.container.Container();
        panel.setKey(key);
        for (ControlAp item : items) {
            kd.bos.form.container.Container child = new kd.bos.form.container.Container();
            child.setKey(item.getKey());
            panel.getItems().add(child);
        }
        return panel;
    }
}
