/*
 * ScriptBreakException variant that also carries a two-dimensional string array, returned
 * unchanged by getSet.
 */
package ims.mobile.script;

public class ScriptCloneException extends ScriptBreakException
{
  private String[][] set;
  
  public ScriptCloneException(String msg, char status, String[][] set)
  {
    super(msg, status);
    this.set = set;
  }
  
  public String[][] getSet(){
    return set;
  }
}
