/*
 * Stand-in for com.sun.util.logging.Logger, the logging package of the
 * container these VMs run in, which no registry serves. It has only the
 * members this project calls and hands the work on to java.util.logging.
 */
package com.sun.util.logging;

public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void log(Level level, String msg, Throwable thrown) {
        logger.log(level.level, msg, thrown);
    }
}
