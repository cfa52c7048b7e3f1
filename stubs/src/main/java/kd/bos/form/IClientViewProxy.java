// Stand-in of the platform's client proxy, not the platform: actions queued for the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);

    void removeAction(String name);

    /** Sets a property (e.g. "text") of a control on the client. */
    void setFieldProperty(String key, String property, Object value);
}
