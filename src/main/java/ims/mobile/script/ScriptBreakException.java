/*
 * Checked exception that carries a one-character status alongside its message.
 */
package ims.mobile.script;

public class ScriptBreakException extends Exception
{
  private char status;
  
  public ScriptBreakException(String msg, char status)
  {
    super(msg);
    this.status = status;
  }

  public char getStatus(){
    return status;
  }
}
