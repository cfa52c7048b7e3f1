// Stand-in of the platform's tab page, not the platform.
package kd.bos.form.container;

public class TabPage extends Container {

    public void setId(String id) {
        shown.put("id", id);
    }
}
