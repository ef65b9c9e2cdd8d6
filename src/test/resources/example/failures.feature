Feature: Failures

  Scenario: Divide by zero
    Given a calculator
    When I divide 1 by 0
    Then the result is 0

  Scenario: Square root
    Given a calculator
    When I take the square root of 9
