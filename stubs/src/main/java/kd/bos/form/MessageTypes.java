// Stand-in of the platform's message kinds, not the platform.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit
}
