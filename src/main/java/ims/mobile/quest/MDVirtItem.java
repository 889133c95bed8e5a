/*
 * Wraps a screen item in one loop iteration, prefixing the item's id, inner id and each question's
 * ids with loop-derived parts, so the same screen can exist once per iteration. Wrapping an
 * MDVirtItem again forms a chain in which each link keeps its base and its own loop. The level,
 * loop and variable lookups walk that chain. The static helpers split such prefixed ids back into
 * their parts by pattern.
 */
package ims.mobile.quest;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Used for build virtual screen that correspond to loop screen
 * 
 */
public class MDVirtItem extends MDItem {
  private MDLoopElem loop;

  /**
   * The item passed to the constructor; when it is itself an MDVirtItem, the chain continues
   * through it.
   */
  private MDItem base;

  public MDVirtItem(MDItem item, MDLoopElem loop) {
    super(new MDItem(item));
    this.loop = loop;
    base = item;
    // The id becomes the loop id, an underscore, then the original id; the inner id gets "L" plus
    // the loop sequence, so sequence 2 and inner id q7 give L2q7.
    setId(getId(item.getId(), loop));
    setInnerId("L" + loop.sequence + getInnerId());
    parentId = item.getParentId();

    DebugMessage.println("new Virt item " + item.getId() + " (" + item.getInnerId() + ") " + loop.getId() + " " + item.getQuestionsLen());

    ArrayList<MDQuestion> qs = new ArrayList<>();
    MDQuestion[] items = item.getQuestions();
    for (int i = 0; i < items.length; i++) {
      // Each question is rebuilt and renamed with the same prefixes, so its ids follow this
      // screen's ids.
      MDQuestion lq = new MDQuestion(items[i]);
      lq.setQuestId(getId(lq.getQuestId(), loop));
      lq.setInnerId("L" + loop.sequence + lq.getInnerId());
      qs.add(lq);
    }
    setQuestions(qs.toArray(new MDQuestion[]{}));
  }

  public MDItem getBase() {
    return base;
  }

  public MDLoopElem getLoopElem() {
    return loop;
  }

  // level start at 1
  public MDLoopElem getLoopElem(int level) {
    if (level <= 0)
      throw new IllegalArgumentException();
    if (level == 1)
      return loop;
    if (!(base instanceof MDVirtItem))
      throw new IllegalArgumentException();
    // Level 2 is the base's loop, level 3 is that base's loop, and so on; level 0, or a level past
    // the chain's depth, throws.
    return ((MDVirtItem) base).getLoopElem(level - 1);
  }

  public MDLoopElem getLastLoop() {
    return base instanceof MDVirtItem ? ((MDVirtItem) base).getLastLoop() : loop;
  }

  public int getLoopLevel() {
    // Counts the links: a wrapper around a wrapper around a plain item gives 2.
    return base instanceof MDVirtItem ? (((MDVirtItem) base).getLoopLevel() + 1) : 1;
  }

  // return variables of all loop levels, lowercased name => value
  public HashMap<String, String> getLoopVars(Locale loc) {
    HashMap<String, String> res = new HashMap<>();
    MDItem i = this;
    while (i != null && i instanceof MDVirtItem) {
      MDLoopElem e = ((MDVirtItem) i).getLoopElem();
      Iterator<String> vars = e.getVarNames();
      while (vars.hasNext()) {
        String var = vars.next();
        // Names are lowercased. The walk goes from this link down to the bases, so when two levels
        // share a name, the deeper base's value is put last and kept.
        res.put(var.toLowerCase(), e.getVar(var, loc));
      }
      i = ((MDVirtItem) i).getBase();
    }
    return res;
  }

  public static String getId(String questId, MDLoopElem loop) {
    return loop.getId() + "_" + questId;
  }

  public static String getLoopId(String qid) {
    // Matches a 4-char loop id, any further 4-char ids each followed by an underscore, then a
    // 32-char id, ignoring case. For ab12_cd34_ plus 32 chars, group 1 is ab12, getBaseScreenId
    // gives cd34_ plus the 32 chars, and getMainScreenId gives the 32 chars alone; other shapes
    // give null.
    String pattern = "^([0-9a-z]{4,4})_(([0-9a-z]{4,4}_)*[0-9a-z]{32,32})$";
    RE pdpat = new RE(pattern, RE.MATCH_CASEINDEPENDENT);
    if (pdpat.match(qid)) {
      return pdpat.getParen(1);
    }
    return null;
  }

  public static String getBaseScreenId(String qid) {
    String pattern = "^([0-9a-z]{4,4})_(([0-9a-z]{4,4}_)*[0-9a-z]{32,32})$";
    RE pdpat = new RE(pattern, RE.MATCH_CASEINDEPENDENT);
    if (pdpat.match(qid)) {
      return pdpat.getParen(2);
    }
    return null;
  }

  public static String getMainScreenId(String qid) {
    String pattern = "^([0-9a-z]{4})_(([0-9a-z]{4}_)*([0-9a-z]{32}))$";
    RE pdpat = new RE(pattern, RE.MATCH_CASEINDEPENDENT);
    if (pdpat.match(qid)) {
      return pdpat.getParen(4);
    }
    return null;
  }

  public static String getLoopInnerId(String qid) {
    // Splits an inner id such as L3L1q5 into the outer prefix L3 and the rest L1q5; ids without a
    // trailing q part give null.
    String pattern = "^(L\\d+)((L\\d+)*q\\d+)$";
    RE pdpat = new RE(pattern, RE.MATCH_CASEINDEPENDENT);
    if (pdpat.match(qid)) {
      return pdpat.getParen(1);
    }
    return null;
  }

  public static String getBaseScreenInnerId(String qid) {
    String pattern = "^(L\\d+)((L\\d+)*q\\d+)$";
    RE pdpat = new RE(pattern, RE.MATCH_CASEINDEPENDENT);
    if (pdpat.match(qid)) {
      return pdpat.getParen(2);
    }
    return null;
  }

}
