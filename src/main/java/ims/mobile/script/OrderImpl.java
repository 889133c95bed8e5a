/*
 * Collects script requests to reorder a question's answers or sub-questions and turns them into a
 * stored slot-to-item mapping that the static readers apply when the list is built. setOrder, and
 * RandomImpl through the protected orderAns/orderSub overloads, queue groups of resolved items in
 * ansOrder and subOrder. finalizeOrder must then run: it writes each group into a Hashtable kept
 * in the MDSetScreen content under a per-question key, and it empties the queues. The static
 * orderAns/orderSub later read that table back without an instance, returning the reordered array
 * or null when nothing is stored.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.quest.MDSubQuest;
import ims.mobile.res.RES;
import ims.mobile.store.MDSetScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class OrderImpl
{
  /**
   * Supplies the question and screen that finalizeOrder writes to; the question passed to setOrder
   * is only used to resolve codes.
   */
  private ScriptJavaCall scriptJavaCall = null;
  // it must be cleared after execution
  private ArrayList<MDAnswer[]> ansOrder = new ArrayList<MDAnswer[]>();
  /**
   * Pending groups of sub-questions, filled and cleared the same way as ansOrder.
   */
  private ArrayList<MDSubQuest[]> subOrder = new ArrayList<MDSubQuest[]>();
  
  public OrderImpl(ScriptJavaCall scriptJavaCall)
  {
    this.scriptJavaCall = scriptJavaCall;
  }

  // queue a fixed order of answers ("i") or subs ("s") of the question
  public void setOrder(final String[] codes, final String sel, AbstractQuest cur) throws ScriptRunException
  {
    // Only "i" and "s" (in any case) are acted on; any other selector queues nothing and raises no
    // error. Each branch first refuses question types it does not support, with a
    // ScriptRunException naming the question.
    if (sel.equalsIgnoreCase("i"))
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
      orderAns(cur, codes);
    }
    else if (sel.equalsIgnoreCase("s"))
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
      orderSub(cur, codes);
    }
  }

  /**
   * Appends one group as given; the array order becomes the order its members take in
   * finalizeOrder.
   */
  protected void orderSub(final MDSubQuest[] order, boolean check)
  {
    subOrder.add(order);
  }
  
  /**
   * Codes are 1-based sub-question positions, so "3" picks getSubQuest(2). A non-numeric code
   * throws NumberFormatException from parseInt, and an unknown one throws a ScriptRunException;
   * either way nothing from this call is queued.
   */
  private void orderSub(AbstractQuest cur, String[] codes) throws ScriptRunException
  {
    ArrayList<MDSubQuest> subquest = new ArrayList<MDSubQuest>();
    for (int i = 0; i < codes.length; i++)
    {
      MDSubQuest sub = cur.getQuestion().getSubQuest(Integer.parseInt(codes[i]) - 1);
      if (sub == null)
      {
        throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF3", String.valueOf(codes[i])));
      }
      subquest.add(sub);
    }
    orderSub(subquest.toArray(new MDSubQuest[0]), false);
  }

  protected void orderAns(final MDAnswer[] ans, boolean check)
  {
    ansOrder.add(ans);
  }

  /**
   * Unlike subs, answers are looked up by answer code, not by position: "7" finds the answer whose
   * code is 7 wherever it sits.
   */
  private void orderAns(AbstractQuest cur, String[] codes) throws ScriptRunException
  {
    ArrayList<MDAnswer> ans = new ArrayList<MDAnswer>();
    for (int i = 0; i < codes.length; i++)
    {
      MDAnswer answer = cur.getQuestion().getAnswerForCode(Integer.parseInt(codes[i]));
      if (answer == null)
      {
        throw new ScriptRunException(RES.get("ims.script.OrderImpl.WTF3", String.valueOf(codes[i])));
      }
      ans.add(answer);
    }
    orderAns(ans.toArray(new MDAnswer[0]), false);
  }

  // fix order of subs, answer and clean memory
  protected void finalizeOrder()
  {
    if (ansOrder.size() > 0)
    {
      boolean isSingle = true;
      for (int i = 0; i < ansOrder.size(); i++)
      {
        isSingle &= ansOrder.get(i).length == 1;
      }
      if (isSingle)
      {
        // The condition you're checking for is basically a check to see if all the elements in the ansOrder 
        // list have exactly one item each. If they do, the code will merge all those items into a single, 
        // unified list and shuffle their order. This is the functionality of "fixing".

        //make list and shuffle
        DebugMessage.println("fix oder ansOrder", DebugMessage.MESSAGE);
        ArrayList<MDAnswer> mdas = new ArrayList<MDAnswer>();
        for (int i = 0; i < ansOrder.size(); i++)
        {
          mdas.addAll(Arrays.asList(ansOrder.get(i)));
        }
        // random empties mdas, so the shuffled result is the only copy, and it replaces all the
        // one-item groups with a single group. For example, setOrder calls with {"5"} and {"2"}
        // end up as one group holding both answers in random order.
        ArrayList<MDAnswer> res = (ArrayList<MDAnswer>) random(mdas);
        ansOrder = new ArrayList<MDAnswer[]>(Arrays.asList(new MDAnswer[][]{res.toArray(new MDAnswer[0])}));
      }

      MDQuestion question = scriptJavaCall.quest.getQuestion();
      for (int i = 0; i < ansOrder.size(); i++)
      {
        MDAnswer[] ans = ansOrder.get(i);
        // Starting from the answer count caps the first slot. The group then fills consecutive
        // slots from its smallest sort: the group [C(sort 5), A(sort 1), B(sort 3)] gives min 1
        // and stores 1→C, 2→A, 3→B.
        int min = question.getAnswersCount();
        // calc min
        for (int j = 0; j < ans.length; j++)
        {
          MDAnswer mdAnswer = ans[j];
          if (mdAnswer.getSort() < min){
            min = mdAnswer.getSort();
          }
        }
        // set order from min
        for (int j = 0; j < ans.length; j++, min++)
        {
          MDAnswer mdAnswer = ans[j];
          DebugMessage.println("answer " + mdAnswer.getCode(), DebugMessage.MESSAGE);
          setOrderAns(min, mdAnswer.getCode());
        }
      }
      // Clearing keeps a later finalizeOrder from writing these groups again.
      ansOrder.clear();
    }

    if (subOrder.size() > 0)
    {
      boolean isSingle = true;
      for (int i = 0; i < subOrder.size(); i++)
      {
        isSingle &= subOrder.get(i).length == 1;
      }
      if (isSingle)
      {
        // make list and shuffle
        DebugMessage.println("fix oder subOrder", DebugMessage.MESSAGE);
        ArrayList<MDSubQuest> mdqs = new ArrayList<MDSubQuest>();
        for (int i = 0; i < subOrder.size(); i++)
        {
          mdqs.addAll(Arrays.asList(subOrder.get(i)));
        }
        ArrayList<MDSubQuest> res = (ArrayList<MDSubQuest>) random(mdqs);
        subOrder = new ArrayList<MDSubQuest[]>(Arrays.asList(new MDSubQuest[][]{res.toArray(new MDSubQuest[0])}));
      }
      
      MDQuestion question = scriptJavaCall.quest.getQuestion();
      for (int i = 0; i < subOrder.size(); i++)
      {
        MDSubQuest[] subs = subOrder.get(i);
        // Same slot assignment as for answers, but by sequence: a group with sequences [4, 2]
        // gives min 2 and stores 2→4, 3→2.
        int min = question.getSubsCount();
        // calc min
        for (int j = 0; j < subs.length; j++)
        {
          MDSubQuest mdSubQuest = subs[j];
          if (mdSubQuest.getSequence() < min){
            min = mdSubQuest.getSequence();
          }
        }
        // set order from min
        for (int j = 0; j < subs.length; j++, min++)
        {
          MDSubQuest mdSubQuest = subs[j];
          DebugMessage.println("sequence " + mdSubQuest.getSequence(), DebugMessage.MESSAGE);
          setOrderSub(min, mdSubQuest.getSequence());
        }
      }
      subOrder.clear();
    }
  }

  /**
   * Builds a new list by repeatedly removing the element at the index Utils.random(size - 1)
   * returns. The argument is left empty, so the caller must not reuse it.
   */
  private ArrayList< ? > random(ArrayList< ? > list)
  {
    ArrayList<Object> res = new ArrayList<Object>();
    while (list.size() > 0)
    {
      res.add(list.remove(Utils.random(list.size() - 1)));
    }
    return res;
  }

  private void setOrderAns(int sort, int code)
  {
    MDQuestion question = scriptJavaCall.quest.getQuestion();
    // Stores slot→answer code in the table for scriptJavaCall's question, creating the table on
    // first use; a later write to the same slot replaces the earlier one.
    getOrderAns(scriptJavaCall.getScreen().getSetScreen(), question, true).put(sort, code);
  }

  private void setOrderSub(int sub, int seq)
  {
    MDQuestion question = scriptJavaCall.quest.getQuestion();
    getOrderSub(scriptJavaCall.getScreen().getSetScreen(), question, true).put(sub, seq);
  }

  /**
   * @return stored order of answers; created if {@code write} is set, otherwise may be null.
   */
  private static Hashtable<Integer,Integer> getOrderAns(MDSetScreen screen, MDQuestion question, boolean write)
  {
    // The table lives in screen.content under "oa_" plus the question id, so it stays with the
    // screen between the write in finalizeOrder and later reads; subs use "os_" the same way.
    Hashtable<Integer, Integer> orderAns = (Hashtable<Integer, Integer>) screen.content.get("oa_" + question.getQuestId());
    if (write && orderAns == null)
      screen.content.put("oa_" + question.getQuestId(), orderAns = new Hashtable<Integer, Integer>());
    return orderAns;
  }
  
  private static Hashtable<Integer, Integer> getOrderSub(MDSetScreen screen, MDQuestion question, boolean write)
  {
    Hashtable<Integer, Integer> orderSub = (Hashtable<Integer, Integer>) screen.content.get("os_" + question.getQuestId());
    if (write && orderSub == null)
      screen.content.put("os_" + question.getQuestId(), orderSub = new Hashtable<Integer, Integer>());
    return orderSub;
  }

  /**
   * Rebuilds the answer list in index order by applying the stored slot map, and returns null when
   * no map is stored. When an answer's sort is a mapped slot, the mapped answer is placed there
   * and the current answer is parked until its own slot places it or an unmapped answer flushes
   * the parked ones. Trace for codes 10,20,30,40 at sorts 1-4 with the map {2→30, 3→20}: 10; slot
   * 2 adds 30 and parks 20; slot 3 adds 20 and unparks it; 40. Result: [10, 30, 20, 40].
   */
  public static MDAnswer[] orderAns(MDSetScreen screen, MDQuestion question)
  {
    ArrayList<MDAnswer> mda = new ArrayList<MDAnswer>();
    Hashtable<Integer,Integer> order = getOrderAns(screen, question, false);
    if (order == null || order.size() == 0)
    {
      return null;
    }
    
    DebugMessage.println(order + "", DebugMessage.MESSAGE);
    
    try
    {
      // read order
      ArrayList<MDAnswer> ans = new ArrayList<MDAnswer>();
      
      int i;
      for (i = 0; i < question.getAnswersCount(); i++)
      {
        MDAnswer mdAnswer = question.getAnswer(i);
        DebugMessage.println("ans=" + i + " " + mdAnswer.getSort() + " " + mdAnswer.getCode() + " ");
        if (order.containsKey(mdAnswer.getSort()))
        {
          // set originally
          MDAnswer afterTarget = question.getAnswerForCode(order.get(mdAnswer.getSort()));
          if (!mda.contains(afterTarget)){
            mda.add(afterTarget);
          }
          // Removing the target from the parked list stops it from being added a second time when
          // that list is flushed.
          ans.remove(afterTarget);
        
          // set current
          if (!mda.contains(mdAnswer)){
            ans.add(mdAnswer);
          }
        }
        else if (!mda.contains(mdAnswer))
        {
          // add pocket to answer
          if (ans.size() > 0)
          {
            mda.addAll(ans);
            ans.clear();
          }
          mda.add(mdAnswer);
        }
      }

      if (ans.size() > 0)
      {
        mda.addAll(ans);
      }
    }
    catch (Exception e)
    {
      // Failures are only logged and the partly built list is still returned, so a caller may get
      // fewer answers than the question has.
      DebugMessage.println(e);
    }
    return mda.toArray(new MDAnswer[0]);
  }

  /**
   * Same walk as the answer reader, but keyed by sequence, with stored values used as 1-based
   * positions for getSubQuest.
   */
  public static MDSubQuest[] orderSub(MDSetScreen screen, MDQuestion question)
  {
    ArrayList<MDSubQuest> mds = new ArrayList<MDSubQuest>();
    Hashtable<Integer,Integer> order = getOrderSub(screen, question, false);
    if (order == null || order.size() == 0)
    {
      return null;
    }

    DebugMessage.println(order + "", DebugMessage.MESSAGE);

    try
    {
      // read order
      ArrayList<MDSubQuest> mdss = new ArrayList<MDSubQuest>();
      
      int i;
      for (i = 0; i < question.getSubsCount(); i++)
      {
        MDSubQuest sub = question.getSubQuest(i);
        if (order.containsKey(sub.getSequence()))
        {
          // set originally
          MDSubQuest afterTarget = question.getSubQuest(order.get(sub.getSequence()) - 1);
          if (!mds.contains(afterTarget)){
            mds.add(afterTarget);
          }
          mdss.remove(afterTarget);
          
          // set current
          if (!mds.contains(sub)){
            mdss.add(sub);
          }
        }
        else if (!mds.contains(sub))
        {
          // add pocket to answer
          if (mdss.size() > 0)
          {
            mds.addAll(mdss);
            mdss.clear();
          }
          mds.add(sub);
        }
      }

      if (mdss.size() > 0)
      {
        mds.addAll(mdss);
      }
    }
    catch (Exception e)
    {
      DebugMessage.println(e);
    }
    return mds.toArray(new MDSubQuest[0]);
  }
}
