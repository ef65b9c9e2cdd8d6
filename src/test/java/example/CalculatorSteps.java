/*
 * Step definitions for the example features and the report tests, keeping one int result that each
 * When step overwrites and the Then step checks.
 */
package example;

import cucumber.api.PendingException;
import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;

/**
 * Step definitions of the example features, shared with the tests.
 */
public class CalculatorSteps {

    private int result;

    @Given("a calculator")
    public void aCalculator() {
        result = 0;
    }

    @When("I add {int} and {int}")
    public void add(int first, int second) {
        result = first + second;
    }

    @When("I subtract {int} from {int}")
    public void subtract(int second, int first) {
        result = first - second;
    }

    @When("I divide {int} by {int}")
    public void divide(int first, int second) {
        // Integer division; a zero divisor throws ArithmeticException, the failure that
        // stepResults expects.
        result = first / second;
    }

    @When("I take the square root of {int}")
    public void squareRoot(int value) {
        throw new PendingException();
    }

    @Then("the result is {int}")
    public void theResultIs(int expected) {
        if (result != expected) {
            throw new AssertionError("expected " + expected + " but was " + result);
        }
    }
}
