/*
 * Checked exception for script errors that carries only a message; both constructors build it the
 * same way.
 */
package ims.mobile.script;

public class ScriptRunException extends Exception
{
    public ScriptRunException(String message)
    {
        super(message);
    }

    @Deprecated
    public ScriptRunException(ScriptJavaCall sjc, String message)
    {
        super(message);
    }
}
