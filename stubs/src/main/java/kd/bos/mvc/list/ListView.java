// Stand-in of the platform's list view, not the platform; host.HostListView is one.
package kd.bos.mvc.list;

import kd.bos.list.IListView;

public interface ListView extends IListView {
}
