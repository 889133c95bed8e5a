/*
 * Checked exception that always carries the fixed message "Skip loop too large".
 */
package ims.mobile.script;

public class SkipTooLargeException extends Exception {

    public SkipTooLargeException() {
        super("Skip loop too large");
    }

}
