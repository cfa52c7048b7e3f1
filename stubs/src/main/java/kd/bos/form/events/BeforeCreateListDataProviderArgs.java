// Stand-in of the platform's event argument, not the platform.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {

    private static final long serialVersionUID = 1L;
    private Object listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source, Object listDataProvider) {
        super(source);
        this.listDataProvider = listDataProvider;
    }

    public Object getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(Object listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
