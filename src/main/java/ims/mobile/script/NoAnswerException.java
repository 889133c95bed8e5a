package ims.mobile.script;

/**
 * A required question has no answer; the inner id names it.
 */
public class NoAnswerException extends Exception
{
  private String innerId;

  public NoAnswerException(String innerId)
  {
    super("no answer " + innerId);
    this.innerId = innerId;
  }

  public String getInnerId(){
    return innerId;
  }
}
