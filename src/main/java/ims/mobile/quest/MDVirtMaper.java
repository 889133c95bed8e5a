/*
 * Keeps a chain of loop elements: those of a wrapped MDVirtMaper, followed by the new one.
 * getVirtItem wraps a screen first in the given loop, then in the recorded loops from last to
 * first, so loops.get(0) ends up outermost. For example, recorded loops [A, B] and loop C give the
 * id A_B_C_ followed by the screen id.
 */
package ims.mobile.quest;

import java.util.ArrayList;

/**
 * Used for build virtual screen that correspond to loop screen
 * 
 *
 */

public class MDVirtMaper extends MDItem {
  private ArrayList<MDLoopElem> loops = new ArrayList<>();
  public MDVirtMaper(MDItem item, MDLoopElem loop) {
    super(item);
    if (item instanceof MDVirtMaper)
      loops.addAll(((MDVirtMaper)item).loops);
    loops.add(loop);
  }
  
  public MDItem getVirtItem(MDItem screen, MDLoopElem loop) {
    MDVirtItem res = new MDVirtItem(screen, loop);
    for (int i = loops.size() - 1; i >= 0; i--) {
      MDLoopElem curLoop = loops.get(i);
      res = new MDVirtItem(res, curLoop);
    }
    return res;
  }
}
