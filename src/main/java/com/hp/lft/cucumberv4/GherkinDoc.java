/*
 * Holds one parsed feature file and tracks which of its scenarios the running test case belongs
 * to. parse builds the Gherkin AST from the source text and records the uri, the feature, each
 * top-level child mapped to that feature, and a leading Background. updateCurrentScenario later
 * picks the child that matches a TestCaseStarted, either by name and line or by an Examples row
 * line. CucumberReporter reads the feature, background and current scenario after those calls.
 */
package com.hp.lft.cucumberv4;

import com.hp.lft.common.logging.LogFactory;
import com.hp.lft.common.logging.Logger;

import cucumber.api.event.TestCaseStarted;

import gherkin.AstBuilder;
import gherkin.Parser;
import gherkin.ParserException;
import gherkin.TokenMatcher;
import gherkin.ast.Background;
import gherkin.ast.Examples;
import gherkin.ast.Feature;
import gherkin.ast.GherkinDocument;
import gherkin.ast.ScenarioDefinition;
import gherkin.ast.ScenarioOutline;
import gherkin.ast.TableRow;

import java.util.HashMap;
import java.util.Map;

public class GherkinDoc {

    private final Logger logger = LogFactory.getLogger(GherkinDoc.class.getName());
    private Feature feature = null;
    /**
     * Keys are all children of the feature, a Background included, each mapped to the same
     * feature; HashMap order decides which entry updateCurrentScenario checks first.
     */
    private Map<ScenarioDefinition, Feature> scenarioFeatureMap = new HashMap<>();
    /**
     * Null until updateCurrentScenario finds a match; afterwards it keeps the last match when a
     * later test case matches nothing.
     */
    private ScenarioDefinition currentScenario = null;
    private Background background = null;
    private String uri = null;

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    public void addToScenarioFeatureMap(ScenarioDefinition scenario, Feature feature) {
        scenarioFeatureMap.put(scenario, feature);
    }

    public void setCurrentScenario(ScenarioDefinition scenario) {
        this.currentScenario = scenario;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Feature getFeature() {
        return feature;
    }

    public ScenarioDefinition getCurrentScenario() {
        return currentScenario;
    }

    public Background getBackground() {
        return background;
    }

    public String getUri() {
        return uri;
    }

    public Map<ScenarioDefinition, Feature> getScenarioFeatureMap() {
        return scenarioFeatureMap;
    }

    /**
     * On ParserException, uri, feature and background stay null. An empty file leaves the feature
     * null, and a feature with no children leaves the background null. The caller still stores
     * this object.
     */
    public void parse(String source, String uri) {
        // A new parser and matcher are built on each call, so nothing is shared between documents.
        Parser<GherkinDocument> parser = new Parser<>(new AstBuilder());
        TokenMatcher matcher = new TokenMatcher();
        try {
            GherkinDocument gherkinDocument = parser.parse(source, matcher);
            // Set only after a successful parse, which is why the uri stays null on failure.
            setUri(uri);
            setFeature(gherkinDocument.getFeature());
            if (feature == null) {
                return;
            }
            for (ScenarioDefinition scenario : feature.getChildren()) {
                addToScenarioFeatureMap(scenario, gherkinDocument.getFeature());
            }
            setBackground(getBackground(feature));
        } catch (ParserException e) {
            logger.error("failed in parsing gherkin document", e);
        }
    }

    private Background getBackground(Feature feature) {
        // A Background is recognised only as the first child. A feature with no children has none.
        if (feature.getChildren().isEmpty()) {
            return null;
        }
        ScenarioDefinition firstChild = feature.getChildren().get(0);
        if (firstChild instanceof Background) {
            return (Background) firstChild;
        }
        else {
            return null;
        }
    }

    void updateCurrentScenario(TestCaseStarted testCaseStarted) {
        // A name-and-line match sets the scenario but keeps looping, while an Examples-row line
        // match returns at once; with no match, currentScenario and feature keep their earlier
        // values.
        for (Map.Entry<ScenarioDefinition, Feature> entry : scenarioFeatureMap.entrySet()) {
            if ((entry.getKey().getName().equals(testCaseStarted.getTestCase().getName())) && (entry.getKey().getLocation().getLine() == testCaseStarted.getTestCase().getLine())) {
                currentScenario = entry.getKey();
                feature = entry.getValue();
            }
            else if (entry.getKey() instanceof ScenarioOutline) {
                for (Examples example : ((ScenarioOutline) entry.getKey()).getExamples()) {
                    for (TableRow tableRow : example.getTableBody()) {
                        if (tableRow.getLocation().getLine() == testCaseStarted.getTestCase().getLine()) {
                            currentScenario = entry.getKey();
                            feature = entry.getValue();
                            return;
                        }
                    }
                }
            }
        }
    }
}
