/*
 * Stand-in for the test tool SDK's report API, which no registry serves: users run the plug-in
 * with their SDK's own classes. This one only builds and tests the plug-in; it is not packaged.
 */
package com.hp.lft.report;

/**
 * Holds the one reporter of the run.
 */
public class ReportingProvider {

    private static final ReportingProvider INSTANCE = new ReportingProvider();

    private final Reporter reporter = new Reporter();

    public static ReportingProvider getInstance() {
        return INSTANCE;
    }

    public Reporter getReporter() {
        return reporter;
    }
}
