/*
 * Mirrors a Cucumber run in the report obtained from ReportingProvider, opening and closing
 * feature, scenario, example, background and step regions as run events arrive. Each
 * TestSourceRead is parsed into a GherkinDoc kept in gherkinDocs. A test case start then picks the
 * stored document by uri, lets that document find the scenario by name and line, and opens the
 * regions for it. Step events are matched to Gherkin steps by source line, and the stepRegionOpen
 * flag links each step start to its finish. A source must be read before the test cases that use
 * it, since currentGherkinDoc is only ever taken from gherkinDocs; ReportException failures are
 * logged, not rethrown.
 */
package com.hp.lft.cucumberv4;

import com.hp.lft.common.logging.LogFactory;
import com.hp.lft.common.logging.Logger;
import com.hp.lft.report.ReportException;
import com.hp.lft.report.Reporter;
import com.hp.lft.report.ReportingProvider;
import com.hp.lft.report.Status;
import com.hp.lft.report.internal.ReportUtils;

import cucumber.api.PickleStepTestStep;
import cucumber.api.Plugin;
import cucumber.api.Result;
import cucumber.api.event.EventHandler;
import cucumber.api.event.EventListener;
import cucumber.api.event.EventPublisher;
import cucumber.api.event.TestCaseEvent;
import cucumber.api.event.TestCaseFinished;
import cucumber.api.event.TestCaseStarted;
import cucumber.api.event.TestRunFinished;
import cucumber.api.event.TestRunStarted;
import cucumber.api.event.TestSourceRead;
import cucumber.api.event.TestStepFinished;
import cucumber.api.event.TestStepStarted;

import gherkin.ast.Background;
import gherkin.ast.Examples;
import gherkin.ast.Feature;
import gherkin.ast.Scenario;
import gherkin.ast.ScenarioOutline;
import gherkin.ast.Step;
import gherkin.ast.TableCell;
import gherkin.ast.TableRow;

import java.util.ArrayList;
import java.util.List;

public class CucumberReporter implements Plugin, EventListener {

    private final Logger logger = LogFactory.getLogger(CucumberReporter.class.getName());

    /**
     * One entry per TestSourceRead event, in arrival order; entries are never removed, so a uri
     * read twice is stored twice and setCurrentGherkinDoc takes the earlier entry.
     */
    private List<GherkinDoc> gherkinDocs = new ArrayList<>();
    /**
     * Document of the test case now running, set on each TestCaseStarted and read by every later
     * handler; it stays null until some test case's uri matches a stored document.
     */
    private GherkinDoc currentGherkinDoc = null;
    /**
     * True from a step region's start to its end. Hook steps and steps that match no Gherkin line
     * open none.
     */
    private boolean stepRegionOpen = false;

    @Override
    public void setEventPublisher(EventPublisher eventPublisher) {
        eventPublisher.registerHandlerFor(TestRunStarted.class, testRunStartedEventHandler());
        eventPublisher.registerHandlerFor(TestRunFinished.class, testRunFinishedEventHandler());
        eventPublisher.registerHandlerFor(TestSourceRead.class, sourceReadEventHandler());
        eventPublisher.registerHandlerFor(TestCaseStarted.class, testCaseStartedEventHandler());
        eventPublisher.registerHandlerFor(TestCaseFinished.class, testCaseFinishedEventHandler());
        eventPublisher.registerHandlerFor(TestStepStarted.class, testStepStartedEventHandler());
        eventPublisher.registerHandlerFor(TestStepFinished.class, testStepFinishedEventHandler());
    }

    /**
     * Nothing is opened at run start; feature regions are opened per test case instead.
     */
    private EventHandler<TestRunStarted> testRunStartedEventHandler() {
        return new EventHandler<TestRunStarted>() {
            @Override
            public void receive(TestRunStarted testRunStarted) {
            }
        };
    }

    private EventHandler<TestRunFinished> testRunFinishedEventHandler() {
        return new EventHandler<TestRunFinished>() {
            @Override
            public void receive(TestRunFinished testRunFinished) {
                // The only call that ends a feature region; it runs once per run, while
                // startFeatureRegion runs at every test case start.
                endFeatureRegion();
            }
        };
    }

    private EventHandler<TestSourceRead> sourceReadEventHandler() {
        return new EventHandler<TestSourceRead>() {
            @Override
            public void receive(TestSourceRead testSourceRead) {
                afterSourceRead(testSourceRead);
            }
        };
    }

    private EventHandler<TestCaseStarted> testCaseStartedEventHandler() {
        return new EventHandler<TestCaseStarted>() {
            @Override
            public void receive(TestCaseStarted testCaseStarted) {
                // Must come first, since every call below reads currentGherkinDoc; if no stored
                // uri matches, the previous document is kept.
                setCurrentGherkinDoc(testCaseStarted.getTestCase().getUri());
                // Sets the document's current scenario and may replace its feature with the one
                // mapped to that scenario.
                currentGherkinDoc.updateCurrentScenario(testCaseStarted);
                startFeatureRegion(currentGherkinDoc.getFeature());
                // Only a Scenario or a ScenarioOutline opens a region here; any other
                // ScenarioDefinition opens none.
                if (currentGherkinDoc.getCurrentScenario() instanceof Scenario) {
                    startScenarioRegion((Scenario) currentGherkinDoc.getCurrentScenario());
                }
                else if (currentGherkinDoc.getCurrentScenario() instanceof ScenarioOutline) {
                    startScenarioOutlineRegion((ScenarioOutline) currentGherkinDoc.getCurrentScenario(), testCaseStarted);
                }
            }
        };
    }

    private EventHandler<TestCaseFinished> testCaseFinishedEventHandler() {
        return new EventHandler<TestCaseFinished>() {
            @Override
            public void receive(TestCaseFinished testCaseFinished) {
                // For an outline this ends the region only after its last Examples row; for
                // anything else it ends one region.
                endScenarioRegion(testCaseFinished);
            }
        };
    }

    private EventHandler<TestStepStarted> testStepStartedEventHandler() {
        return new EventHandler<TestStepStarted>() {
            @Override
            public void receive(TestStepStarted testStepStarted) {
                // Hook steps are not PickleStepTestSteps, so they get no step region, yet their
                // finish events still reach fetchResultAndUpdate.
                if (testStepStarted.testStep instanceof PickleStepTestStep) {
                    handleStep(testStepStarted);
                }
            }
        };
    }

    private EventHandler<TestStepFinished> testStepFinishedEventHandler() {
        return new EventHandler<TestStepFinished>() {
            @Override
            public void receive(TestStepFinished testStepFinished) {
                // Runs for every finished step, hooks included, because this handler does not
                // filter by step type.
                fetchResultAndUpdate(testStepFinished);
            }
        };
    }

    private void afterSourceRead(TestSourceRead testSourceRead) {
        // Each source is parsed as it arrives, so later TestCaseStarted events can find it by uri.
        parseGherkinDoc(testSourceRead.source, testSourceRead.uri);
    }

    private void startFeatureRegion(Feature feature) {
        try {
            // The keyword is bolded with raw HTML tags; name and description are passed without
            // escaping.
            ReportingProvider.getInstance().getReporter().reportCucumberFeature("<b>" + feature.getKeyword() + ": </b>" + feature.getName(), feature.getDescription());
        } catch (ReportException e) {
            logger.error("failed in feature " + feature.getName(), e);
        }
    }

    private void endFeatureRegion() {
        try {
            // Catches any Exception, not only ReportException, so a failure here is logged instead
            // of leaving the run-finished handler.
            ReportingProvider.getInstance().getReporter().endCucumberFeature();
        } catch (Exception e) {
            logger.error("failed in test run finished", e);
        }
    }

    private void startScenarioRegion(Scenario scenario) {
        try {
            // The description is the brief description plus the scenario's step list, with no
            // examples table.
            ReportingProvider.getInstance().getReporter().reportCucumberScenario("<b>" + scenario.getKeyword() + ": </b>" + scenario.getName(), getScenarioDescription(scenario.getDescription(), buildScenarioStepsString(), null));
        } catch (ReportException e) {
            logger.error("failed in scenario " + scenario.getName(), e);
        }
    }

    private void startScenarioOutlineRegion(ScenarioOutline scenario, TestCaseStarted testCaseStarted) {
        try {
            // Zero-based row index over the bodies of all Examples blocks. With rows at indices 0, 1
            // and 2, the labels are "Example: 0", "Example: 1" and "Example: 2".
            int exampleIteration = getExampleIteration(scenario, testCaseStarted);
            // Only the first row opens the outline's scenario region, and its table lists only the
            // first Examples block; every later row adds only an example region inside it.
            if (exampleIteration == 0) {
                TableRow tableHeader = scenario.getExamples().get(0).getTableHeader();
                List<TableRow> tableBody = scenario.getExamples().get(0).getTableBody();
                ReportingProvider.getInstance().getReporter().reportCucumberScenario("<b>" + scenario.getKeyword() + ": </b>" + scenario.getName(), getScenarioDescription(scenario.getDescription(), buildScenarioStepsString(), getExamplesTable(tableHeader, tableBody)));
            }
            // The row's parameters come from the Examples block that holds it.
            Examples examples = scenario.getExamples().get(0);
            int row = exampleIteration;
            // Subtracts each block's row count until the index falls inside a block: with blocks
            // of 2 and 3 rows and index 3, 3 is not below 2 so row becomes 1, then 1 is below 3,
            // so the second block is used at row 1.
            for (Examples block : scenario.getExamples()) {
                examples = block;
                if (row < block.getTableBody().size()) {
                    break;
                }
                row -= block.getTableBody().size();
            }
            // The label uses the overall index, while the parameter table uses the block-relative
            // row.
            ReportingProvider.getInstance().getReporter().reportCucumberExample("<b>Example: " + exampleIteration + "</b>", getExampleDescription(examples.getTableHeader(), examples.getTableBody(), row));
        } catch (ReportException e) {
            logger.error("failed in scenario outline " + scenario.getName(), e);
        }
    }

    private void endScenarioRegion(TestCaseFinished testCaseFinished) {
        try {
            if (currentGherkinDoc.getCurrentScenario() instanceof ScenarioOutline) {
                // Ends the outline region only at the last row overall: with 5 body rows the
                // iteration runs 0 to 4, and the region ends when it is 4, since 5 == 4 + 1. A row
                // that matches no body line yields 0, which ends it only for a one-row outline.
                if (getExamplesCount((ScenarioOutline) currentGherkinDoc.getCurrentScenario()) == getExampleIteration((ScenarioOutline) currentGherkinDoc.getCurrentScenario(), testCaseFinished) + 1) {
                    ReportingProvider.getInstance().getReporter().endCucumberScenario();
                }
            }
            else {
                // A plain scenario opens one region per test case, so each finish closes one.
                ReportingProvider.getInstance().getReporter().endCucumberScenario();
            }
        } catch (ReportException e) {
            logger.error("failed in end scenario ", e);
        }
    }

    private void startBackgroundRegion(Background background) {
        try {
            ReportingProvider.getInstance().getReporter().reportCucumberBackground("<b>" + background.getKeyword() + ": </b>" + background.getName(), background.getDescription());
        } catch (ReportException e) {
            logger.error("failed in background " + background.getName(), e);
        }
    }

    private void endBackgroundRegion() {
        try {
            // Called from handleStep when a scenario's first step starts, which is where the
            // background region ends.
            ReportingProvider.getInstance().getReporter().endCucumberBackground();
        } catch (ReportException e) {
            logger.error("failed in end background", e);
        }
    }

    private void handleStep(TestStepStarted testStepStarted) {
        try {
            // Background steps are checked first, so a line that belongs to the background never
            // reaches the scenario lookup.
            if (currentGherkinDoc.getBackground() != null) {
                if (handleBackgroundStep(testStepStarted)) {
                    return;
                }
            }
            String name;
            // Matching is by source line: the pickle step's line must equal a Gherkin step's line.
            List<Step> steps = currentGherkinDoc.getCurrentScenario().getSteps();
            int stepLine = ((PickleStepTestStep) testStepStarted.testStep).getStepLine();
            // The first scenario step also closes the background region
            if ((steps.get(0).getLocation().getLine()) == stepLine) {
                // The background region is only closed when the background has steps, since only a
                // background step opens it.
                if ((currentGherkinDoc.getBackground() != null) && (currentGherkinDoc.getBackground().getSteps().size() > 0)) {
                    endBackgroundRegion();
                }
                // The keyword is bolded, and < and > in the text become &lt and &gt so they are
                // not read as markup.
                name = "<b>" + steps.get(0).getKeyword() + "</b>" + steps.get(0).getText().replace("<", "&lt").replace(">", "&gt");
                ReportingProvider.getInstance().getReporter().reportCucumberStep(name, "");
                stepRegionOpen = true;
            }
            else {
                // Remaining steps: a line that matches none opens no region and leaves
                // stepRegionOpen false.
                for (int i = 1; i < steps.size(); i++) {
                    if ((steps.get(i).getLocation().getLine()) == stepLine) {
                        name = "<b>" + steps.get(i).getKeyword() + "</b>" + steps.get(i).getText().replace("<", "&lt").replace(">", "&gt");
                        ReportingProvider.getInstance().getReporter().reportCucumberStep(name, "");
                        stepRegionOpen = true;
                        break;
                    }
                }
            }
        } catch (ReportException e) {
            logger.error("failed in step", e);
        }
    }

    private boolean handleBackgroundStep(TestStepStarted testStepStarted) {
        try {
            List<Step> backgroundSteps = currentGherkinDoc.getBackground().getSteps();
            // Scans every background step, but only index 0 opens the region, so it opens once per
            // test case when the background runs from its first step.
            for (int i = 0; i < backgroundSteps.size(); i++) {
                if (backgroundSteps.get(i).getLocation().getLine() == ((PickleStepTestStep) testStepStarted.testStep).getStepLine()) {
                    if (i == 0) {
                        startBackgroundRegion(currentGherkinDoc.getBackground());
                    }
                    String name = "<b>" + backgroundSteps.get(i).getKeyword() + "</b>" + backgroundSteps.get(i).getText().replace("<", "&lt").replace(">", "&gt");
                    ReportingProvider.getInstance().getReporter().reportCucumberStep(name, "");
                    stepRegionOpen = true;
                    // True tells handleStep the step is handled; false, from no line match or a
                    // report failure, lets it search the scenario steps.
                    return true;
                }
            }
            return false;
        } catch (ReportException e) {
            logger.error("failed in background step", e);
            return false;
        }
    }

    private void fetchResultAndUpdate(TestStepFinished testStepFinished) {
        try {
            // FAILED reports the step's error as a runtime error; PASSED and other unlisted
            // statuses add nothing before the step closes.
            if (testStepFinished.result.getStatus() == Result.Type.FAILED) {
                Reporter.reportRuntimeError(testStepFinished.result.getError());
            }
            else if (testStepFinished.result.getStatus() == Result.Type.PENDING) {
                ReportingProvider.getInstance().getReporter().updateCucumberStep("This step is pending implementation.", Status.Warning);
            }
            else if (testStepFinished.result.getStatus() == Result.Type.SKIPPED) {
                ReportingProvider.getInstance().getReporter().updateCucumberStep("This step was skipped due to previous failures.", Status.Warning);
            }
            // Closes the step region, whatever the step's status, if the step opened one.
            if (stepRegionOpen) {
                stepRegionOpen = false;
                ReportingProvider.getInstance().getReporter().endCucumberStep();
            }
        } catch (ReportException e) {
            logger.error("failed in result fetching", e);
        }
    }

    private void setCurrentGherkinDoc(String uri) {
        try {
            // The first case-insensitive uri match wins; a stored document whose parse failed has
            // a null uri, and reaching it throws, which is logged and leaves currentGherkinDoc
            // unchanged.
            for (GherkinDoc gherkinDoc : gherkinDocs) {
                if (gherkinDoc.getUri().equalsIgnoreCase(uri)) {
                    currentGherkinDoc = gherkinDoc;
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("cannot fetch the following feature file: " + uri, e);
        }
    }

    private void parseGherkinDoc(String source, String uri) {
        GherkinDoc gherkinDoc = new GherkinDoc();
        // The document is stored even when parsing failed.
        gherkinDoc.parse(source, uri);
        this.gherkinDocs.add(gherkinDoc);
    }

    private int getExamplesCount(ScenarioOutline scenario) {
        // Counts body rows across all Examples blocks, headers excluded: blocks of 2 and 3 rows
        // give 5.
        int count = 0;
        for (Examples example : scenario.getExamples()) {
            count += example.getTableBody().size();
        }
        return count;
    }

    /**
     * Maps the test case line to a zero-based index over all body rows: in blocks of 2 and 3 rows,
     * the second row of the second block gives 2 + 1 = 3; the result is 0 when no row has that
     * line.
     */
    private int getExampleIteration(ScenarioOutline scenario, TestCaseEvent testCaseEvent) {
        int rowsBefore = 0;
        for (Examples example : scenario.getExamples()) {
            for (int i = 0; i < example.getTableBody().size(); i++) {
                if (example.getTableBody().get(i).getLocation().getLine() == testCaseEvent.getTestCase().getLine()) {
                    return rowsBefore + i;
                }
            }
            rowsBefore += example.getTableBody().size();
        }
        return 0;
    }

    private String getExamplesTable(TableRow paramNames, List<TableRow> paramValues) {
        // The style block is emitted with every table, so each returned string carries its own
        // styling; cell values are appended unescaped.
        StringBuilder sb = new StringBuilder();
        // @formatter:off
        sb.append("<style>"

                + ".ex-table{"
                + "border-collapse: collapse !important;"
                + "width: auto;"
                + "height: auto;"
                + "}"

                + ".ex-table,.ex-table tr,.ex-table td{"
                + "border: 1px solid #c6c6c6;"
                + "}"

                + ".ex-table td{"
                + "padding: 5px 10px;"
                + "vertical-align: top;"
                + "width: auto;"
                + "}"

                + ".ex-table .ex-name{"
                + "font-size: 13px;"
                + "font-weight: bold;"
                + "background-color: #f3f3f3;"
                + "white-space: nowrap;"
                + "}"

                + ".ex-table .ex-value{"
                + "color: #5a5a5a;"
                + "}"

                + "</style>");
        // @formatter:on
        sb.append("<table class='ex-table'>");
        sb.append("<tr>");
        for (TableCell paramName : paramNames.getCells()) {
            sb.append("<td class='ex-name'>")
                    .append(paramName.getValue())
                    .append("</td>");
        }
        sb.append("</tr>");
        for (TableRow paramRow : paramValues) {
            sb.append("<tr>");
            for (TableCell paramCell : paramRow.getCells()) {
                sb.append("<td>")
                        .append(paramCell.getValue())
                        .append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table><br>");
        return sb.toString();
    }

    private String getExampleDescription(TableRow paramNames, List<TableRow> paramValues, int row) {
        List<TableRow> rowAsList = new ArrayList<>();
        // row indexes this block's body, so it must be block-relative, as computed in
        // startScenarioOutlineRegion.
        rowAsList.add(paramValues.get(row));
        return "This example was executed with the following parameters: <br><br>" + getExamplesTable(paramNames, rowAsList);
    }

    private String buildScenarioStepsString() {
        StringBuilder sb = new StringBuilder();
        // Reads currentGherkinDoc's current scenario rather than a parameter, so
        // updateCurrentScenario must have run first.
        for (Step step : this.currentGherkinDoc.getCurrentScenario().getSteps()) {
            sb.append(step.getKeyword());
            sb.append(" ");
            sb.append(step.getText().replace("<", "&lt").replace(">", "&gt"));
            sb.append(" ");
            sb.append("<br>");
        }
        return sb.toString();
    }

    private String getScenarioDescription(String scenarioBriefDescription, String scenarioStepsString, String examplesTable) {
        StringBuilder sb = new StringBuilder();
        // A null or empty brief description is left out; the steps string and the break tags are
        // always added, and the examples text only for a non-empty table, so plain scenarios pass
        // null.
        if (!ReportUtils.isNullOrEmpty(scenarioBriefDescription)) {
            sb.append(scenarioBriefDescription);
        }
        sb.append(scenarioStepsString);
        sb.append("<br><br>");
        if (!ReportUtils.isNullOrEmpty(examplesTable)) {
            sb.append("The scenario was executed with the following examples: <br><br>");
            sb.append(examplesTable);
        }
        return sb.toString();
    }
}
