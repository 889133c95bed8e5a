package ims.mobile.script;

/**
 * Leaves the script and goes to the screen with the given inner id, focusing the question
 * goQuestId there (null for none).
 */
public class ScriptGoException extends Exception
{
  private String innerId;
  private String goQuestId;

  public ScriptGoException(String innerId, String goQuestId)
  {
    super("go to " + innerId + (goQuestId == null ? "" : " " + goQuestId));
    this.innerId = innerId;
    this.goQuestId = goQuestId;
  }

  public String getInnerId(){
    return innerId;
  }

  public String getGoQuestId(){
    return goQuestId;
  }
}
