/*
 * Repeats a folder's child screens once per loop element: each child is wrapped in a virtual copy
 * bound to one element and cached per element and child id. Lookups by id, inner id or question id
 * try the real children first, then split the id into a base id and a loop part and build the
 * virtual copy. Navigation moves through the base screens and, at the end of a pass, moves to the
 * next or previous element in an order that may be shuffled and is stored in the state table.
 * setSequence must run before sequence numbers use the real block size; until then the full store
 * length is used.
 */
package ims.mobile.quest;

import android.content.res.Resources;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public class MDLoop extends MDFolder {
    /**
     * Static, so it is shared by every loop; when false, lookups skip the cache but new virtual
     * items are still stored in it.
     */
    private static boolean useCache = true;
    private MDLoopElem[] elem = new MDLoopElem[0];
    private boolean randElems = false;
    /**
     * Number of sequence slots one pass over the children takes; stays -1 until setSequence runs.
     */
    protected int seqSize = -1;

    /**
     * Cache of virtual items keyed by loop element id, "_", then source item id; transient, so it
     * is not serialized.
     */
    private transient HashMap<String, MDItem> virtItems = new HashMap<String, MDItem>();


    public MDLoop(MDItem _src) {
        super(_src);
        type = 'L';
    }

    /**
     * Copies each loop element, so the copy's elements can get their own vars and sequence without
     * replacing the source's elements.
     */
    public MDLoop(MDLoop _src) {
        super(_src);
        type = 'L';
        randElems = _src.randElems;
        ArrayList<MDLoopElem> newLoop = new ArrayList<MDLoopElem>();
        for (int i = 0; i < _src.getLoopCount(); i++) {
            MDLoopElem s = _src.getLoopElements()[i];
            newLoop.add(new MDLoopElem(s));
        }
        setLoopElements(newLoop.toArray(new MDLoopElem[0]));
    }

    public MDLoop(String _id, String _title) {
        super(_id, _title);
        type = 'L';
    }

    public int getSeqSize() {
        return seqSize;
    }

    protected void setSeqSize(int seqSize) {
        this.seqSize = seqSize;
    }

    public boolean isRandElems() {
        return randElems;
    }

    public void setRandElems(boolean _randElems) {
        randElems = _randElems;
    }


    public int getLoopCount() {
        return elem.length;
    }

    public MDLoopElem[] getLoopElements() {
        return elem;
    }

    protected void setLoopElements(MDLoopElem[] l) {
        elem = l;
    }

    /**
     * Matches ids ignoring case and returns the first match, or null.
     */
    public MDLoopElem getLoop(String id) {
        for (int i = 0; i < elem.length; i++) {
            if (elem[i].getId().equalsIgnoreCase(id))
                return elem[i];
        }
        return null;
    }

    /**
     * Rebuilds the array with the element appended and gives it its 1-based position as sequence,
     * which getVirtItem uses to offset sequence numbers.
     */
    public void addLoopElem(MDLoopElem l) {
        ArrayList<MDLoopElem> l1 = new ArrayList<MDLoopElem>(Arrays.asList(elem));
        l1.add(l);
        elem = l1.toArray(new MDLoopElem[0]);
        l.sequence = elem.length;
    }

    @Override
    public MDItem getItem(String id) {
        // Real children win; only an id with no real match is parsed as a virtual one.
        MDItem _otem = super.getItem(id);

        if (_otem != null)
            return _otem;
        else {

            String baseId = MDVirtItem.getBaseScreenId(id);

            if (baseId != null) {

                String loopId = MDVirtItem.getLoopId(id);
                MDLoopElem loop = getLoop(loopId);

                // An unknown loop part makes the whole lookup fail rather than fall back to the
                // base item.
                if (loop == null)
                    return null;

                _otem = super.getItem(baseId);
                if (_otem != null)
                {

                    String virtParentId = null;
                    // A direct child's virtual copy keeps this loop as its parent; a deeper item's
                    // parent becomes the virtual id of its real parent for the same element.
                    if(getId().equals(_otem.parentId))
                    {
                        virtParentId = getId();
                    }
                    else
                    {
                        virtParentId = MDVirtItem.getId(_otem.getParentId(), loop);
                    }

                    return getVirtItem(_otem, loop, virtParentId);
                }
            }
        }
        return null;
    }

    public static boolean isUseCache() {
        return useCache;
    }

    public static void setUseCache(boolean useCache) {
        MDLoop.useCache = useCache;
    }

    /**
     * Builds or reuses the copy of src for element segm. Its sequence is src.sequence +
     * (segm.sequence - 1) × block size; for example with block size 5, the third element and a
     * source sequence of 12 give 12 + 2×5 = 22.
     */
    private MDItem getVirtItem(MDItem src, MDLoopElem segm, String newParentId) {
        String key = segm.getId() + "_" + src.getId();

        // A cached item is returned as is, so newParentId does not change a parent set by an
        // earlier call.
        MDItem item = isUseCache() ? virtItems.get(key) : null;
        if (item != null)
            return item;

        // The MDLoop check must come before the MDFolder check, as a loop is also a folder.
        if (src instanceof MDLoop) {

            MDLoop srcTemp = (MDLoop) src;

            MDVirtLoop newItem = new MDVirtLoop(srcTemp, segm);

            newItem.sequence = src.sequence + (segm.sequence - 1) * (getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());

            if (newParentId != null) newItem.setParentId(newParentId);

            // Children of a nested loop are wrapped in MDVirtMaper with this element instead of
            // being built here, and its loop elements are copied.
            ArrayList<MDItem> newItems = new ArrayList<MDItem>();
            for (int i = 0; i < srcTemp.getItemsLen(); i++) {
                MDItem s = srcTemp.getItem(i);
                MDItem n = new MDVirtMaper(s, segm);

                n.setParentId(newItem.getId());
                newItems.add(n);
            }
            newItem.setItems(newItems.toArray(new MDItem[0]));

            ArrayList<MDLoopElem> newLoop = new ArrayList<MDLoopElem>();
            for (int i = 0; i < srcTemp.getLoopCount(); i++) {
                MDLoopElem s = srcTemp.getLoopElements()[i];
                newLoop.add(new MDLoopElem(s));
            }
            newItem.setLoopElements(newLoop.toArray(new MDLoopElem[0]));

            item = newItem;
        } else if (src instanceof MDFolder) {
            MDFolder srcTemp = (MDFolder) src;

            MDVirtFolder newItem = new MDVirtFolder(srcTemp, segm);

            newItem.sequence = src.sequence + (segm.sequence - 1) * (getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());

            if (newParentId != null) newItem.setParentId(newParentId);

            // Folder children are built through this same method, so they get cached and placed
            // under the virtual folder's id.
            ArrayList<MDItem> newItems = new ArrayList<MDItem>();
            for (int i = 0; i < srcTemp.getItemsLen(); i++) {
                MDItem s = srcTemp.getItem(i);
                newItems.add(getVirtItem(s, segm, newItem.getId()));
            }
            newItem.setItems(newItems.toArray(new MDItem[0]));

            item = newItem;


        }
        else if (src instanceof MDVirtMaper) {

            // A mapper makes its own item; its parent is the mapper's parent, newParentId is
            // ignored, and the result bypasses the cache.
            MDVirtMaper mapper = (MDVirtMaper) src;

            MDItem newItem = mapper.getVirtItem(src, segm);

            newItem.setParentId(mapper.getParentId());
            newItem.sequence = src.sequence + (segm.sequence - 1) * (getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());

            return newItem;
        } else if (item == null) {
            MDVirtItem newItem = new MDVirtItem(src, segm);
            newItem.sequence = src.sequence + (segm.sequence - 1) * (getSeqSize() == -1 ? super.getAllStore().length : getSeqSize());
            if (newParentId != null) newItem.setParentId(newParentId);
            item = newItem;
        }

        virtItems.put(key, item);
        return item;
    }

    @Override
    public MDItem getNextPrevScreen(MDItem _item, boolean next, Hashtable<String, String> state) throws Resources.NotFoundException {
        // With no current item, pairs the first (or last) element with the first (or last) base
        // screen; returns null if either is missing.
        if (_item == null) {
            MDLoopElem loop = getNextPrev(null, next, state);
            MDItem temp = super.getNextPrevScreen(null, next, state);
            if (loop != null && temp != null)
                return getVirtItem(temp, loop, temp.getParentId());
            else
                return null;
        } else {
            if (_item instanceof MDVirtItem) {
                MDVirtItem _temp = (MDVirtItem) _item;
                _item = super.getNextPrevScreen(_temp.getBase(), next, state);
                // The base ran out for this element, so start again from the first (or last) base
                // screen under the next (or previous) element; null when there is no further
                // element.
                if (_item == null) {
                    MDItem _newItem = super.getNextPrevScreen(null, next, state);

                    MDLoopElem loop = getNextPrev(_temp.getLoopElem(), next, state);

                    if (loop == null)
                        return null;
                    return getVirtItem(_newItem, loop, this.getId());


                } else {
                    MDLoopElem loop2 = _temp.getLoopElem();

                    String virtParentId = null;
                    if (this.getId().equals(_item.parentId)) {
                        virtParentId = this.getId();
                    } else {
                        virtParentId = MDVirtItem.getId(_item.getParentId(), loop2);
                    }
                    return getVirtItem(_item, loop2, virtParentId);
                }
            } else {
                // A non-virtual item is navigated as in a plain folder.
                return super.getNextPrevScreen(_item, next, state);
            }

        }
    }

    /**
     * Works on the order from getElemsInOrder, so a shuffled order is followed. Returns null when
     * there are no elements, when _item is not in that order, or at either end.
     */
    public MDLoopElem getNextPrev(MDLoopElem _item, boolean next, Hashtable<String, String> state) {
        MDLoopElem[] els = getElemsInOrder(state);
        if (els.length == 0)
            return null;
        if (_item == null) {
            return next ? els[0] : els[els.length - 1];
        } else {
            int index = new ArrayList<MDLoopElem>(Arrays.asList(els)).indexOf(_item);
            if (index == -1)
                return null;
            if (next && index < els.length - 1) {
                return els[index + 1];
            } else if (!next && index > 0) {
                return els[index - 1];
            }

            return null;
        }
    }


    /**
     * With no state, or no stored order and no shuffling, this returns the declared array.
     * Otherwise the ids stored under "ELEM_" plus the loop id come first, ids not yet stored are
     * passed through ran and appended, and the joined list is written back so later calls reuse
     * the same order. For example with elements A, B, C and stored "B", A and C are added after B
     * in the order ran returns.
     */
    public MDLoopElem[] getElemsInOrder(Hashtable<String, String> state) {

        if (state == null)
            return elem;

        String elems_seq = state.get("ELEM_" + getId());

        if (elems_seq == null && !isRandElems())
            return elem;

        ArrayList<String> elsm = elems_seq == null ? new ArrayList<String>() : Utils.extractValues(elems_seq, ";");

        ArrayList<String> newEls = new ArrayList<String>();

        for (int i = 0; i < elem.length; i++)
            if (!elsm.contains(elem[i].getId()))
                newEls.add(elem[i].getId());

        if (newEls.size() > 0) {

            ArrayList<String> randomEls = ran(newEls);

            // Logged only when a stored order existed but lacked some ids.
            if (elsm.size() > 0)
               DebugMessage. println("Some elems not found in order for " + getId() + " " + randomEls, 3);

            elsm.addAll(randomEls);
            DebugMessage. println("Setting new random order for folder " + getId() + " " + elsm, 1);
            state.put("ELEM_" + getId(), Utils.arrayToStr(elsm.toArray(new String[0]), ";"));
        }

        // Stored ids are mapped back through getLoop, which ignores case.
        ArrayList<MDLoopElem> temp = new ArrayList<MDLoopElem>();
        for (int i = 0; i < elsm.size(); i++)
            temp.add(this.getLoop(elsm.get(i)));


        return temp.toArray(new MDLoopElem[0]);
    }

    /**
     * Methods requires parentIds to be already set !
     */
    @Override
    public MDQuestion getQuestForInnerId(String innerId) {

        // Tries a real screen first, then the virtual screen for innerId and the question on it
        // whose inner id matches ignoring case.
        MDQuestion _super = super.getQuestForInnerId(innerId);

        if (_super != null)
            return _super;
        else {
            MDItem temp = getScreenForInnerId(innerId);
            if (temp != null) {
                for (MDQuestion q : temp.getQuestions())
                    if (q.getInnerId().equalsIgnoreCase(innerId))
                        return q;
            }
        }
        return null;
    }

    /**
     * Methods requires parentIds to be already set !
     */
    @Override
    public MDItem getScreenForInnerId(String innerId) {

        MDItem _super = super.getScreenForInnerId(innerId);

        if (_super != null)
            return _super;
        else {

            String baseInnerId = MDVirtItem.getBaseScreenInnerId(innerId);

            if (baseInnerId != null) {

                String loopInnerId = MDVirtItem.getLoopInnerId(innerId);

                // The loop part's number after its first character is 1-based into the declared
                // element array, not the shuffled order; for example "x3" gives index 2. Any
                // result outside the array returns null.
                int index = Utils.StrToInt(loopInnerId.substring(1)) - 1;

                if (index < 0 || index >= elem.length)
                    return null;

                MDLoopElem loop = elem[index];

                if (loop == null)
                    return null;

                _super = super.getScreenForInnerId(baseInnerId);
                if (_super != null)
                {

                    String virtParentId = null;
                    if(getId().equals(_super.parentId))
                    {
                        virtParentId = getId();
                    }
                    else
                    {
                        virtParentId = MDVirtItem.getId(_super.getParentId(), loop);
                    }

                    return getVirtItem(_super, loop, virtParentId);
                }
            }
        }

        return null;
    }

    /**
     * Methods requires parentIds to be already set !
     */
    @Override
    public MDItem getScreenForQuestId(String questId) {

        // Same two-step lookup as getItem, using question ids: a real match first, then a virtual
        // copy of the base screen for the element named in the id.
        MDItem _super = super.getScreenForQuestId(questId);

        if (_super != null)
            return _super;
        else {

            String baseId = MDVirtItem.getBaseScreenId(questId);

            if (baseId != null) {

                String loopId = MDVirtItem.getLoopId(questId);


                MDLoopElem loop = getLoop(loopId);

                if (loop == null)
                    return null;

                _super = super.getScreenForQuestId(baseId);
                if (_super != null)
                {
                    String virtParentId = null;
                    if(getId().equals(_super.parentId))
                    {
                        virtParentId = getId();
                    }
                    else
                    {
                        virtParentId = MDVirtItem.getId(_super.getParentId(), loop);
                    }

                    return getVirtItem(_super, loop, virtParentId);
                }
            }
        }

        return null;
    }


    @Override
    public int getQuestionsLen() {
        // One full set of questions per element; with no elements this gives 0.
        return super.getQuestionsLen() * elem.length;
    }

    @Override
    public int getScreenLen() {
        // One full set of screens per element; with no elements this gives 0.
        return super.getScreenLen() * elem.length;
    }

    @Override
    public int setSequence(int startFrom) {
        // Super numbers one pass from startFrom and returns the next free number; the difference
        // is the block size. For example startFrom 10, super returning 16 and 3 elements give
        // seqSize 6 and a result of 28.
        int sl = super.setSequence(startFrom) - startFrom; // initialize sequence
        return startFrom + (seqSize = sl) * elem.length; // set correct seq size
    }

    @Override
    public int getSequence(MDItem _item, int sequence, Hashtable<String, String> state) {

        if (!(_item instanceof MDVirtItem)) {
            // A real item is not inside the loop's passes, so the whole loop (element count ×
            // block size) is skipped.
            return sequence + elem.length * (seqSize == -1 ? super.getAllStore().length : seqSize);

        } else {
            ArrayList<MDItem> temp = getScreensInOrder(state);

            int itemSeq = sequence;

            for (int i = 0; i < temp.size(); i++) {
                MDItem item = temp.get(i);
                // Found: add this element's place in the current order times the block size, and
                // negate to signal a hit. For example with block size 4, position 12 and element
                // index 1, the result is -(12+4) = -16.
                if (item.getId().equals(((MDVirtItem) _item).getBase().getId())) {
                    int loopIndex = MDLoopElem.getIndexOf(getElemsInOrder(state), ((MDVirtItem) _item).getLoopElem());

                    return -(itemSeq + loopIndex * (seqSize == -1 ? super.getAllStore().length : seqSize));
                } else {
                    if (item instanceof MDFolder) {
                        // A nested folder returns its end position, or a negated hit that is
                        // offset by the element here in the same way.
                        itemSeq = ((MDFolder) item).getSequence(((MDVirtItem) _item).getBase(), itemSeq, state);

                        if (itemSeq < 0 && _item instanceof MDVirtItem) {
                            MDLoopElem loop = ((MDVirtItem) _item).getLoopElem();
                            int loopIndex = MDLoopElem.getIndexOf(getElemsInOrder(state), loop);
                            return -(-itemSeq + loopIndex * (seqSize == -1 ? super.getAllStore().length : seqSize));
                        } else {
                            // Cancels the increment below, as the folder's return value already
                            // counts its screens.
                            itemSeq--;
                        }
                    }
                    itemSeq++;
                }
            }

            // Not found: the span walked counts once per element.
            return sequence + (itemSeq - sequence) * elem.length;
        }
    }

    /**
     * Virtual copies of the direct children for one element, all parented to this loop.
     */
    public MDItem[] getScreens(MDLoopElem elem) {

        ArrayList<MDItem> temp = new ArrayList<MDItem>();
        for (int j = 0; j < this.getItemsLen(); j++) {
            MDItem item = this.getItem(j);
            temp.add(getVirtItem(item, elem, this.getId()));
        }

        return temp.toArray(new MDItem[0]);
    }

    /**
     * Lists every element's screens in declared order; folder children are flattened and each
     * screen is parented to the virtual id of its real parent for that element.
     */
    @Override
    public MDItem[] getAllScreens() {

        ArrayList<MDItem> temp = new ArrayList<MDItem>();

        for (int i = 0; i < this.getLoopCount(); i++) {
            MDLoopElem elem = this.getLoopElements()[i];

            for (int j = 0; j < this.getItemsLen(); j++) {
                MDItem item = this.getItem(j);

                if (item instanceof MDFolder) {
                    MDItem[] items = ((MDFolder) item).getAllScreens();
                    for (int k = 0; k < items.length; k++) {
                        MDItem _item = items[k];
                        temp.add(getVirtItem(_item, elem, MDVirtItem.getId(_item.getParentId(), elem)));
                    }
                } else {
                    temp.add(getVirtItem(item, elem, this.getId()));
                }
            }

        }

        return temp.toArray(new MDItem[0]);
    }

}
