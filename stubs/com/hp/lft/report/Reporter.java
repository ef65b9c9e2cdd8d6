/*
 * Stand-in for the test tool SDK's report API, which no registry serves: users run the plug-in
 * with their SDK's own classes. This one only builds and tests the plug-in; it is not packaged.
 */
package com.hp.lft.report;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the nested Cucumber regions (feature, scenario, example, background, step) and writes
 * them to report/index.html under the working directory when the last open region ends.
 */
public class Reporter {

    private static final int FEATURE = 0;
    private static final int SCENARIO = 1;
    private static final int EXAMPLE = 2;
    private static final int BACKGROUND = 3;
    private static final int STEP = 4;
    private static final String[] KINDS = {"feature", "scenario", "example", "background", "step"};

    /**
     * Open regions, the innermost first.
     */
    private final Deque<Region> open = new ArrayDeque<>();
    private final List<Region> report = new ArrayList<>();

    Reporter() {
    }

    /**
     * Adds the error to the innermost open region and fails it.
     */
    public static void reportRuntimeError(Throwable error) throws ReportException {
        Region region = ReportingProvider.getInstance().getReporter().open.peek();
        if (region != null) {
            region.add(error.getClass().getName() + ": " + error.getMessage(), Status.Failed);
        }
    }

    /**
     * A feature of the same name as the open one continues it.
     */
    public void reportCucumberFeature(String name, String description) throws ReportException {
        Region feature = innermost(FEATURE);
        if (feature == null || !feature.name.equals(name)) {
            start(FEATURE, name, description);
        }
    }

    public void reportCucumberScenario(String name, String description) throws ReportException {
        start(SCENARIO, name, description);
    }

    public void reportCucumberExample(String name, String description) throws ReportException {
        start(EXAMPLE, name, description);
    }

    public void reportCucumberBackground(String name, String description) throws ReportException {
        start(BACKGROUND, name, description);
    }

    public void reportCucumberStep(String name, String description) throws ReportException {
        start(STEP, name, description);
    }

    public void updateCucumberStep(String message, Status status) throws ReportException {
        Region step = innermost(STEP);
        if (step != null) {
            step.add(message, status);
        }
    }

    public void endCucumberFeature() throws ReportException {
        end(FEATURE);
    }

    public void endCucumberScenario() throws ReportException {
        end(SCENARIO);
    }

    public void endCucumberBackground() throws ReportException {
        end(BACKGROUND);
    }

    public void endCucumberStep() throws ReportException {
        end(STEP);
    }

    /**
     * Closes the open regions of the same or a deeper level, then opens one inside the innermost.
     */
    private void start(int level, String name, String description) {
        while (!open.isEmpty() && open.peek().level >= level) {
            open.pop();
        }
        Region region = new Region(level, name, description);
        if (open.isEmpty()) {
            report.add(region);
        }
        else {
            open.peek().children.add(region);
        }
        open.push(region);
    }

    /**
     * Closes the innermost open region of the level with all it holds; writes the report when none
     * stays open. Ending a level that has no open region is an error.
     */
    private void end(int level) throws ReportException {
        if (innermost(level) == null) {
            throw new ReportException("no open " + KINDS[level] + " region", null);
        }
        while (open.pop().level != level) {
        }
        if (open.isEmpty()) {
            write();
        }
    }

    private Region innermost(int level) {
        for (Region region : open) {
            if (region.level == level) {
                return region;
            }
        }
        return null;
    }

    private void write() throws ReportException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Report</title>\n"
                + "<style>section{margin:4px 0 4px 24px}section::before{content:attr(class);color:gray}"
                + ".Failed>h3{color:#c00}.Warning>h3{color:#b80}</style></head><body>\n");
        for (Region region : report) {
            region.write(html);
        }
        html.append("</body></html>\n");
        report.clear();
        try {
            Path file = Paths.get("report", "index.html");
            Files.createDirectories(file.getParent());
            Files.write(file, html.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ReportException("cannot write the report", e);
        }
    }

    private static final class Region {

        private final int level;
        private final String name;
        private final String description;
        private final List<String> messages = new ArrayList<>();
        private final List<Region> children = new ArrayList<>();
        private Status status = Status.Passed;

        private Region(int level, String name, String description) {
            this.level = level;
            this.name = name;
            this.description = description == null ? "" : description;
        }

        private void add(String message, Status status) {
            messages.add(message);
            this.status = status;
        }

        /**
         * The worst of its own status and of those inside it.
         */
        private Status status() {
            Status worst = status;
            for (Region child : children) {
                if (child.status().compareTo(worst) > 0) {
                    worst = child.status();
                }
            }
            return worst;
        }

        private void write(StringBuilder html) {
            html.append("<section class=\"").append(KINDS[level]).append(' ').append(status()).append("\">\n")
                    .append("<h3>").append(name).append("</h3>\n")
                    .append("<div class=\"description\">").append(description).append("</div>\n");
            for (String message : messages) {
                html.append("<p class=\"message\">").append(message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>\n");
            }
            for (Region child : children) {
                child.write(html);
            }
            html.append("</section>\n");
        }
    }
}
