/*
 * Stand-in for the test tool SDK's report API, which no registry serves: users run the plug-in
 * with their SDK's own classes. This one only builds and tests the plug-in; it is not packaged.
 */
package com.hp.lft.common.logging;

import java.util.logging.Level;

/**
 * Hands its records on to java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }
}
