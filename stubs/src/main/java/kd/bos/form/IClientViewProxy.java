// Stand-in of the platform's client proxy, not the platform: actions queued for the client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object param);

    void removeAction(String name);
}
