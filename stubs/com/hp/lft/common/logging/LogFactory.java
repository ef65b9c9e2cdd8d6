/*
 * Stand-in for the test tool SDK's report API, which no registry serves: users run the plug-in
 * with their SDK's own classes. This one only builds and tests the plug-in; it is not packaged.
 */
package com.hp.lft.common.logging;

/**
 * Gives the loggers of the stand-in.
 */
public class LogFactory {

    public static Logger getLogger(String name) {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
