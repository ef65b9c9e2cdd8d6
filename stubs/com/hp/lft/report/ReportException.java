/*
 * Stand-in for the test tool SDK's report API, which no registry serves: users run the plug-in
 * with their SDK's own classes. This one only builds and tests the plug-in; it is not packaged.
 */
package com.hp.lft.report;

/**
 * Thrown when the report cannot be kept or written.
 */
public class ReportException extends Exception {

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }
}
