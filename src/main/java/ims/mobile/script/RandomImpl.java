/*
 * Turns a script range string into a shuffled group of answers or sub-questions and queues it on
 * the shared OrderImpl. The shuffle takes effect only when that OrderImpl's finalizeOrder runs
 * later.
 */
package ims.mobile.script;

import ims.mobile.common.RE;
import ims.mobile.common.RangeSet;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;

import java.util.ArrayList;
import java.util.Iterator;

public class RandomImpl
{
  private ScriptJavaCall scriptJavaCall;

  public RandomImpl(ScriptJavaCall sc)
  {
    this.scriptJavaCall = sc;
  }

  /**
   * Input matching neither pattern is ignored without error. A bare list such as "3,5" matches the
   * first pattern, so it is treated as answer codes.
   */
  public void setRand(String range, AbstractQuest cur) throws ScriptRunException
  {
    // e.g. "i1-4,10" randomizes answers with codes 1 to 4 and 10 as a set, others stay in place
    if (new RE("^i?\\d+([,-]\\d+)*$", RE.MATCH_CASEINDEPENDENT).match(range))
    {
      char questType = cur.getQuestion().getQuestType();
      if (questType == '2'
            || questType == '3'
            || questType == 'N'
            || questType == 'P'
            || questType == 'T'
            || questType == 'n'
            || questType == 't'
            || questType == 'u')
      {
        throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF1", cur.getQuestion().getInnerId()));
      }
      range = range.startsWith("i") ? range.substring(1) : range;
      randomizeAns(cur, range);
    }
    // e.g. "s1-4,10" randomizes subs 1 to 4 and 10 as a set, others stay in place
    else if (new RE("^s\\d+([,-]\\d+)*$", RE.MATCH_CASEINDEPENDENT).match(range))
    {
      char questType = cur.getQuestion().getQuestType();
      if (questType == '2'
            || questType == '3'
            || questType == 'G'
            || questType == 'P'
            || questType == 'u'
            || questType == 'M'
            || questType == 'N'
            || questType == 'S'
            || questType == 'T'
            || questType == 'U')
      {
        throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF2", cur.getQuestion().getInnerId()));
      }
      range = range.startsWith("s") ? range.substring(1) : range;
      randomizeSub(cur, range);
    }
  }

  private void randomizeSub(AbstractQuest cur, String range) throws ScriptRunException
  {
    ArrayList<MDSubQuest> subquest = new ArrayList<MDSubQuest>();
    // Range values are 1-based sub positions, so "s2-3" picks getSubQuest(1) and getSubQuest(2). A
    // position with no sub-question aborts with a ScriptRunException before anything is queued.
    for (Iterator<?> iterator = RangeSet.fromString(range).iterator(); iterator.hasNext();)
    {
      Integer code = (Integer) iterator.next();
      MDSubQuest sub = cur.getQuestion().getSubQuest(code.intValue() - 1);
      if (sub == null)
      {
        throw new ScriptRunException(RES.get("ims.script.RandomImpl.WTF3", String.valueOf(code)));
      }
      subquest.add(sub);
    }

    // shuffle
    ArrayList<MDSubQuest> mds = new ArrayList<MDSubQuest>();
    // Draws members at indexes from Utils.random, emptying subquest; the drawn order becomes the
    // slot order.
    while (subquest.size() > 0)
    {
      mds.add(subquest.remove(Utils.random(subquest.size() - 1)));
    }
    
    // set order
    scriptJavaCall.orderImpl.orderSub(mds.toArray(new MDSubQuest[0]), false);
  }
  
  private void randomizeAns(AbstractQuest cur, String range) throws ScriptRunException
  {
    ArrayList<MDAnswer> ans = new ArrayList<MDAnswer>();
    for (Iterator<?> iterator = RangeSet.fromString(range).iterator(); iterator.hasNext();)
    {
      Integer code = (Integer) iterator.next();
      // Answers are resolved by code, not position, so "i10" finds the answer whose code is 10.
      MDAnswer answer = cur.getQuestion().getAnswerForCode(code);
      if (answer == null)
      {
        throw new ScriptRunException(RES.get("ims.script.RandomImpl.WTF3", String.valueOf(code)));
      }
      ans.add(answer);
    }

    // shuffle
    ArrayList<MDAnswer> mda = new ArrayList<MDAnswer>();
    while (ans.size() > 0)
    {
      mda.add(ans.remove(Utils.random(ans.size() - 1)));
    }

    // set order
    scriptJavaCall.orderImpl.orderAns(mda.toArray(new MDAnswer[0]), false);
  }
}
