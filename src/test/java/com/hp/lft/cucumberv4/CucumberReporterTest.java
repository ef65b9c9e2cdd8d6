/*
 * Runs Cucumber 4's command line over feature files written into a temporary folder, with the
 * plug-in as its plugin, then checks the HTML page it leaves in the working directory. Each test
 * calls run, which also fails if the plug-in logged anything. The test then reduces the page with
 * outline, to one indented line per region, or with exampleParameters, to the table row each
 * example shows. The expected text fixes region nesting, statuses, messages and description
 * markup.
 */
package com.hp.lft.cucumberv4;

import cucumber.api.java.After;
import cucumber.api.java.Before;
import io.cucumber.core.cli.Main;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs Cucumber 4's command line with the plug-in on feature files and reads the report that the
 * report API stand-in writes.
 */
public class CucumberReporterTest {

    /**
     * Resolved against the working directory, where the reporter writes its page, so every test
     * deletes and reads this one shared file.
     */
    private static final Path REPORT = Paths.get("report", "index.html");
    /**
     * The plug-in's loggers hand their records on to this one.
     */
    private static final Logger LOGGER = Logger.getLogger("com.hp.lft.cucumberv4");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Glue of the hook tests only: it runs for scenarios tagged @hooked.
     */
    public static class Hooks {

        /**
         * Found through the com.hp.lft.cucumberv4 glue; the tag keeps both hooks off every
         * scenario except the one in hookStepsOpenNoStepRegion.
         */
        @Before("@hooked")
        public void before() {
        }

        @After("@hooked")
        public void after() {
            // The expected outline shows this as a message of the scenario itself, with no step
            // region of its own, and it makes the scenario and the feature Failed though both
            // steps passed.
            throw new IllegalStateException("after hook");
        }
    }

    @Test
    public void plainScenarios() throws IOException {
        String report = run("plain.feature", "Feature: Plain\n  A plain feature.\n\n"
                + "  Scenario: First\n    Its description.\n    Given a calculator\n    When I add 2 and 3\n\n"
                + "  Scenario: Second\n    Then the result is 0\n");
        assertEquals(lines(
                "feature Passed Feature: Plain",
                "  scenario Passed Scenario: First",
                "    step Passed Given a calculator",
                "    step Passed When I add 2 and 3",
                "  scenario Passed Scenario: Second",
                "    step Passed Then the result is 0"), outline(report));
        assertTrue(report.contains("<div class=\"description\">  A plain feature.</div>"));
        // A scenario's description holds its own text with the source indentation, then each step
        // as keyword, two spaces, text and " <br>", followed by more <br> tags; the feature
        // description keeps its indentation too.
        assertTrue(report.contains("<div class=\"description\">    Its description.Given  a calculator <br>When  I add 2 and 3 <br><br><br></div>"));
    }

    @Test
    public void scenarioOutline() throws IOException {
        String report = run("outline.feature", "Feature: Outline\n\n"
                + "  Scenario Outline: Add\n    When I add <a> and <b>\n    Then the result is <sum>\n\n"
                + "    Examples:\n      | a | b | sum |\n      | 1 | 1 | 2 |\n      | 2 | 5 | 7 |\n      | 0 | 4 | 4 |\n");
        // Example steps keep the placeholders rather than the row values, in exactly this escaped
        // form.
        String steps = "      step Passed When I add &lta&gt and &ltb&gt\n      step Passed Then the result is &ltsum&gt\n";
        assertEquals("feature Passed Feature: Outline\n  scenario Passed Scenario Outline: Add\n"
                + "    example Passed Example: 0\n" + steps
                + "    example Passed Example: 1\n" + steps
                + "    example Passed Example: 2\n" + steps, outline(report));
        assertTrue(report.contains("When  I add &lta&gt and &ltb&gt <br>Then  the result is &ltsum&gt <br>"));
        assertTrue(report.contains("<tr><td>1</td><td>1</td><td>2</td></tr><tr><td>2</td><td>5</td><td>7</td></tr><tr><td>0</td><td>4</td><td>4</td></tr></table>"));
        // Each example region's own description shows only the header and its one row, the first
        // as a|b|sum / 1|1|2.
        assertEquals(Arrays.asList("Example: 0 a|b|sum / 1|1|2", "Example: 1 a|b|sum / 2|5|7", "Example: 2 a|b|sum / 0|4|4"), exampleParameters(report));
    }

    @Test
    public void outlinesOfOneRowAndOfSeveralExamplesBlocks() throws IOException {
        String report = run("blocks.feature", "Feature: Blocks\n\n"
                + "  Scenario Outline: One row\n    When I add <a> and <b>\n\n"
                + "    Examples:\n      | a | b |\n      | 1 | 2 |\n\n"
                + "  Scenario Outline: Two blocks\n    When I add <a> and <b>\n\n"
                + "    Examples: small\n      | a | b |\n      | 1 | 1 |\n\n"
                + "    Examples: large\n      | b | a |\n      | 10 | 20 |\n      | 30 | 40 |\n\n"
                + "  Scenario: After\n    Then the result is 0\n");
        String step = "      step Passed When I add &lta&gt and &ltb&gt\n";
        // Numbering restarts at 0 for each outline but runs on across the Examples blocks of one
        // outline, giving 0, then 1 and 2; the plain scenario after them is a sibling again, not
        // nested in the last example.
        assertEquals("feature Passed Feature: Blocks\n"
                + "  scenario Passed Scenario Outline: One row\n    example Passed Example: 0\n" + step
                + "  scenario Passed Scenario Outline: Two blocks\n"
                + "    example Passed Example: 0\n" + step
                + "    example Passed Example: 1\n" + step
                + "    example Passed Example: 2\n" + step
                + "  scenario Passed Scenario: After\n    step Passed Then the result is 0\n", outline(report));
        // Each example shows the header of its own block, so rows of the large block read b|a, in
        // that block's column order.
        assertEquals(Arrays.asList("Example: 0 a|b / 1|2", "Example: 0 a|b / 1|1", "Example: 1 b|a / 10|20", "Example: 2 b|a / 30|40"), exampleParameters(report));
    }

    @Test
    public void backgrounds() throws IOException {
        String report = run("background.feature", "Feature: Background\n\n"
                + "  Background: A fresh sum\n    Given a calculator\n    When I add 1 and 1\n\n"
                + "  Scenario: First\n    Then the result is 2\n\n"
                + "  Scenario: Second\n    When I add 2 and 2\n    Then the result is 4\n");
        String background = "    background Passed Background: A fresh sum\n"
                + "      step Passed Given a calculator\n      step Passed When I add 1 and 1\n";
        // The background region is repeated inside every scenario, before that scenario's own
        // steps.
        assertEquals("feature Passed Feature: Background\n"
                + "  scenario Passed Scenario: First\n" + background
                + "    step Passed Then the result is 2\n"
                + "  scenario Passed Scenario: Second\n" + background
                + "    step Passed When I add 2 and 2\n    step Passed Then the result is 4\n", outline(report));
    }

    @Test
    public void stepResults() throws IOException {
        String report = run("results.feature", "Feature: Results\n\n"
                + "  Scenario: Failing\n    Given a calculator\n    When I divide 1 by 0\n    Then the result is 0\n    And the result is 0\n\n"
                + "  Scenario: Pending\n    When I take the square root of 9\n");
        // After a failed step the remaining steps are Warning with a skip message, and the feature
        // takes the worst status below it; a pending step gives Warning, not Failed.
        assertEquals(lines(
                "feature Failed Feature: Results",
                "  scenario Failed Scenario: Failing",
                "    step Passed Given a calculator",
                "    step Failed When I divide 1 by 0",
                "      ! java.lang.ArithmeticException: / by zero",
                "    step Warning Then the result is 0",
                "      ! This step was skipped due to previous failures.",
                "    step Warning And the result is 0",
                "      ! This step was skipped due to previous failures.",
                "  scenario Warning Scenario: Pending",
                "    step Warning When I take the square root of 9",
                "      ! This step is pending implementation."), outline(report));
    }

    @Test
    public void hookStepsOpenNoStepRegion() throws IOException {
        String report = run("hooks.feature", "Feature: Hooks\n\n"
                + "  @hooked\n  Scenario: Hooked\n    Given a calculator\n    Then the result is 0\n");
        // The message line comes before the steps only because a region writes its messages before
        // its children, so this order says nothing about when the hook ran.
        assertEquals(lines(
                "feature Failed Feature: Hooks",
                "  scenario Failed Scenario: Hooked",
                "    ! java.lang.IllegalStateException: after hook",
                "    step Passed Given a calculator",
                "    step Passed Then the result is 0"), outline(report));
    }

    @Test
    public void undefinedStepAddsNothingAndSkipsTheRest() throws IOException {
        String report = run("undefined.feature", "Feature: Undefined\n\n"
                + "  Scenario: Undefined\n    When I do something nobody defined\n    Then the result is 0\n");
        // An undefined step shows as Passed with no message, yet the step after it is still
        // reported as skipped.
        assertEquals(lines(
                "feature Warning Feature: Undefined",
                "  scenario Warning Scenario: Undefined",
                "    step Passed When I do something nobody defined",
                "    step Warning Then the result is 0",
                "      ! This step was skipped due to previous failures."), outline(report));
    }

    @Test
    public void severalFeatureFiles() throws IOException {
        String report = run("a.feature", "Feature: A\n\n  Scenario: Same\n    Given a calculator\n",
                "b.feature", "Feature: B\n\n  Scenario: Same\n    When I add 1 and 2\n    Then the result is 3\n");
        // Both features end up in the one page, in this order, and equal scenario names in
        // different features stay apart.
        assertEquals(lines(
                "feature Passed Feature: A",
                "  scenario Passed Scenario: Same",
                "    step Passed Given a calculator",
                "feature Passed Feature: B",
                "  scenario Passed Scenario: Same",
                "    step Passed When I add 1 and 2",
                "    step Passed Then the result is 3"), outline(report));
    }

    @Test
    public void featureFilesWithoutScenariosDoNotStopTheOthers() throws IOException {
        // An empty file and a feature without scenarios add no region and log no error, and the
        // feature between them is still reported.
        String report = run("a.feature", "", "b.feature", "Feature: B\n\n  Scenario: Runs\n    Given a calculator\n",
                "c.feature", "Feature: Not written yet\n");
        assertEquals(lines(
                "feature Passed Feature: B",
                "  scenario Passed Scenario: Runs",
                "    step Passed Given a calculator"), outline(report));
    }

    /**
     * Writes the feature files (name, then text) and runs Cucumber with the plug-in on them. The
     * plug-in must log no error.
     */
    private String run(String... files) throws IOException {
        // Deleting first means a report left by an earlier test is never read; a run that writes
        // none makes the read at the end throw NoSuchFileException.
        Files.deleteIfExists(REPORT);
        for (int i = 0; i < files.length; i += 2) {
            Files.write(folder.getRoot().toPath().resolve(files[i]), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        List<String> errors = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                errors.add(record.getMessage() + ": " + record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        LOGGER.addHandler(handler);
        // The handler is removed in finally, so a run that throws does not leave it collecting
        // records during later tests.
        try {
            // Passing the folder makes Cucumber run every feature file in it; "example" supplies
            // CalculatorSteps and this package supplies Hooks. The status Main.run returns is
            // ignored, because failing scenarios are expected and their statuses are checked in
            // the report instead.
            Main.run(new String[] {"--plugin", CucumberReporter.class.getName(), "--glue", "example", "--glue", "com.hp.lft.cucumberv4",
                    folder.getRoot().getPath()}, getClass().getClassLoader());
        }
        finally {
            LOGGER.removeHandler(handler);
        }
        assertEquals(new ArrayList<String>(), errors);
        return new String(Files.readAllBytes(REPORT), StandardCharsets.UTF_8);
    }

    private static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    /**
     * One line per region, indented by its nesting: kind, status and name; its messages below it.
     */
    private static String outline(String report) {
        StringBuilder sb = new StringBuilder();
        // Three alternatives: a section opening with its kind, status and the heading on the next
        // line; a message paragraph; or a closing tag. The description div matches none of them
        // and is skipped.
        Matcher m = Pattern.compile("<section class=\"(\\w+) (\\w+)\">\n<h3>(.*)</h3>|<p class=\"message\">(.*)</p>|</section>").matcher(report);
        String indent = "";
        while (m.find()) {
            if (m.group(1) != null) {
                // Bold tags are dropped so names compare as plain text; the indent then grows so
                // whatever follows sits inside this region until its closing tag.
                sb.append(indent).append(m.group(1)).append(' ').append(m.group(2)).append(' ').append(m.group(3).replaceAll("</?b>", "")).append('\n');
                indent += "  ";
            }
            else if (m.group(4) != null) {
                // Messages take the indent of the region's contents, one level below its own line,
                // and keep their escaped text.
                sb.append(indent).append("! ").append(m.group(4)).append('\n');
            }
            else {
                indent = indent.substring(2);
            }
        }
        return sb.toString();
    }

    /**
     * The label of each example region, then the header and values of the row that it shows.
     */
    private static List<String> exampleParameters(String report) {
        List<String> rows = new ArrayList<>();
        // The greedy .* skips to the last </style> on the description line, and the capture runs
        // to the final <br></div>, which leaves the header and row cells.
        Matcher m = Pattern.compile("<h3><b>(Example: \\d+)</b></h3>\n<div class=\"description\">.*</style>(.*)<br></div>").matcher(report);
        while (m.find()) {
            // Cell borders become "|" and row borders " / ", then the remaining tags go;
            // <tr><td>a</td><td>b</td></tr><tr><td>1</td><td>2</td></tr> gives a|b / 1|2.
            rows.add(m.group(1) + " " + m.group(2).replace("</td><td>", "|").replace("</td><td class='ex-name'>", "|").replace("</tr><tr>", " / ").replaceAll("<[^>]*>", ""));
        }
        return rows;
    }
}
