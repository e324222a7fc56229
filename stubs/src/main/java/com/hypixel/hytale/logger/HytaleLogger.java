/*
 * Stand-in for the Hytale server's logger: writes through java.util.logging under the logger's
 * name, so levels set on java.util.logging loggers apply to it.
 */
package com.hypixel.hytale.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HytaleLogger {

    private final Logger logger;

    private HytaleLogger(Logger logger) {
        this.logger = logger;
    }

    public static HytaleLogger get(String name) {
        return new HytaleLogger(Logger.getLogger(name));
    }

    public Entry at(Level level) {
        return new Entry(level, null);
    }

    /** One log line being built: its level and, optionally, its cause. */
    public class Entry {
        private final Level level;
        private final Throwable cause;

        private Entry(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Entry withCause(Throwable cause) {
            return new Entry(level, cause);
        }

        public void log(String message) {
            logger.logp(level, logger.getName(), null, message, cause);
        }
    }
}
