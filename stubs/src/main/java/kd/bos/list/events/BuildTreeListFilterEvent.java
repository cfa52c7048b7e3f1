// Stand-in of the platform's event argument, not the platform.
package kd.bos.list.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private Object nodeId;
    private List<QFilter> qfilters;

    public BuildTreeListFilterEvent(Object source, Object nodeId, List<QFilter> qfilters) {
        super(source);
        this.nodeId = nodeId;
        this.qfilters = qfilters;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addQFilter(QFilter filter) {
        qfilters.add(filter);
    }
}
