/*
 * Checked exception thrown while a condition is parsed, for unbalanced quotes or parentheses, a
 * malformed single condition, or a non-numeric operand.
 */
package ims.mobile.csvdb;

/**
 * Exception for parsed condition.
 * 
 */
public class CSVConditionException extends Exception {

  public CSVConditionException() {
    super();
  }

  public CSVConditionException(String message) {
    super(message);
  }

  public CSVConditionException(Throwable cause) {
    super(cause);
  }

  public CSVConditionException(String message, Throwable cause) {
    super(message, cause);
  }

}
