// Stand-in of the platform's log, not the platform: messages go to java.util.logging at fine level.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Object... args);

    void error(String message);

    void error(Throwable t);

    default void error(String message, Object... args) {
        error(message);
    }
}
