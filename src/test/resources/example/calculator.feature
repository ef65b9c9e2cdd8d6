Feature: Calculator
  Adds and subtracts whole numbers.

  Background:
    Given a calculator

  Scenario: Add two numbers
    The simplest sum.
    When I add 2 and 3
    Then the result is 5

  Scenario: Subtract
    When I subtract 3 from 5
    Then the result is 2

  Scenario Outline: Add many numbers
    When I add <a> and <b>
    Then the result is <sum>

    Examples:
      | a | b | sum |
      | 1 | 1 | 2   |
      | 2 | 5 | 7   |
      | 0 | 4 | 4   |
