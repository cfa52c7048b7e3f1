// Stand-in of the platform's log factory, not the platform.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String message) {
                logger.fine(message);
            }

            @Override
            public void info(String message, Object... args) {
                logger.fine(message);
            }

            @Override
            public void error(String message) {
                // Errors too go out at fine level, which java.util.logging's default setup does
                // not print, unlike a platform error log.
                logger.fine(message);
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.FINE, t.getMessage(), t);
            }
        };
    }
}
