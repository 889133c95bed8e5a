/*
 * Script-run exception for unimplemented features; its message is prefixed with "Not implemented
 * ".
 */
package ims.mobile.script;

public class NotImplementedException extends ScriptRunException
{

	public NotImplementedException(String message)
	{
		super("Not implemented " + message);
	}

}
