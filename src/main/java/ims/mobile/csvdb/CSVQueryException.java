/*
 * Checked exception thrown when a query lacks a SELECT or WHERE part, has a bad cell definition,
 * or selects more than 2000 rows.
 */
package ims.mobile.csvdb;

/**
 * Exception for parsed query.
 * 
 */
public class CSVQueryException extends Exception {

  public CSVQueryException() {
    super();
  }

  public CSVQueryException(String message) {
    super(message);
  }

  public CSVQueryException(Throwable cause) {
    super(cause);
  }

  public CSVQueryException(String message, Throwable cause) {
    super(message, cause);
  }

}
