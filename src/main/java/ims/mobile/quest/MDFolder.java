/*
 * Arranges questionnaire screens as a tree: each folder keeps an ordered list of children, some of
 * which are folders themselves, plus its nesting level and an optional random ordering. Lookups by
 * id, inner id or question id walk the children depth-first and return the first match. Forward
 * and backward navigation goes through getScreensInOrder, which reads the shared order table under
 * the key "SCREEN_" plus the folder id. When children are missing from that entry, it shuffles
 * them once and writes the result back, so later calls reuse the same order. setSequence numbers
 * the whole tree depth-first and must run before seqSize holds a count.
 */
package ims.mobile.quest;

import android.content.res.Resources;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.MLString;
import ims.mobile.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

public class MDFolder extends MDItem implements MDScreenHolder {
	protected ArrayList<MDItem> itemList = new ArrayList<MDItem>();
	private MLString title;
	private boolean randItems = false;
	/**
	 * Cache for getScreenLen, where -1 means not yet computed; addItem and setItems do not clear
	 * it.
	 */
	private int screensLen = -1;
    private int level=0;
   
    protected int seqSize=-1;
        
	/**
	 * Copies the child list and the random flag from a folder source; the title and level start
	 * fresh.
	 */
	public MDFolder(MDItem mi) {
		super(mi);
		this.type = 'F';
		if (mi instanceof MDFolder) {
			MDFolder folder = (MDFolder) mi;
			itemList = new ArrayList<MDItem>(folder.itemList);
			randItems = folder.isRandItems();
		}
	}					
	
    public int getLevel(){
    	return level;
    }
    
    public void setLevel(int l){
    	this.level=l;
    }
    
	public MDFolder(String id, String innerid) {
		super(id,innerid);
        this.type = 'F';
		
	}

	public boolean isRandItems() {
		return randItems;
	}
	
	public void setRandItems(boolean b) {
		this.randItems = b;
	}
	
	public void setTitle(String title) {
		this.title = new MLString(title);
	}
	
	public String getTitle(Locale locale) {
		return title == null ? getInnerId() : title.getText(locale);
	}

	public void addItem(MDItem item) {
		itemList.add(item);
		// Writes the base parent slot directly, so getParentId returns this folder unless
		// parentId2 is set later.
		item.parentId = getId();
		if ( item instanceof MDFolder){
			MDFolder mdf = (MDFolder)item;
			mdf.setLevel(this.getLevel()+1);
		}
	};

	public MDItem getScreen(String id) {
		MDItem screen = getItem(id);
		// getItem returns null for an unknown id, and null fails instanceof, so this throws
		// instead of returning null.
		if (!(screen instanceof MDItem)){
			throw new IllegalArgumentException("Screen not found for " + id);			
		}
		return screen;
	}

	public MDItem getItem(int i) {
		return itemList.get(i);
	}

	@Override
	public int getItemsLen() {
		return itemList.size();
	}

	protected void setItems(MDItem[] items) {
		itemList.clear();
		itemList.addAll(Arrays.asList(items));
	}

	/**
	 * Counts leaf items only, since a nested folder adds its own count rather than itself; two
	 * screens plus a subfolder holding three give 5.
	 */
	public int getScreenLen() {
		if (screensLen != -1) {
			return screensLen;
		}
		int len = 0;
		for (int i = 0; i < itemList.size(); i++) {
			if (itemList.get(i) instanceof MDFolder) {
				MDFolder folder = (MDFolder) itemList.get(i);
				len += folder.getScreenLen();
			}else if (itemList.get(i) instanceof MDItem){
				len++;
			}
		}
		screensLen = len;
		return len;
	}

	/**
	 * Case-insensitive depth-first search that also descends into any MDScreenHolder child, not
	 * only folders.
	 */
	public MDItem getItem(String screenId) {
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			if (item.getId().equalsIgnoreCase(screenId)) {
				return item;
			}
			if (item instanceof MDScreenHolder) {
				MDScreenHolder folder = (MDScreenHolder) item;
				MDItem screen=folder.getItem(screenId);
				if (screen!=null){
					return screen;
				}
			}
		}
		return null;
	}

	/**
	 * Matches a child's own inner id, or the inner id of any question on a non-folder child, and
	 * returns the screen that holds it.
	 */
	public MDItem getScreenForInnerId(String itemInnerId) {
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			if (item.getInnerId().equalsIgnoreCase(itemInnerId)) {
				return item;
			}
			if (item instanceof MDFolder) {
				MDFolder folder = (MDFolder) item;
				MDItem screen=folder.getScreenForInnerId(itemInnerId);
				if (screen!=null){
					return screen;
				}
			}else if (item instanceof MDItem){
				for (int j = 0; j < item.getQuestionsLen(); j++) {
					if (item.getQuestion(j).getInnerId().equalsIgnoreCase(itemInnerId)){
						return item;
					}
				}
			}
		}
		return null;
	}
	
	public MDItem getScreenForQuestId(String questId) {
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			if (item.getId().equalsIgnoreCase(questId)) {
				return item;
			}
			if (item instanceof MDFolder) {
				MDFolder folder = (MDFolder) item;
				MDItem screen=folder.getScreenForQuestId(questId);
				if (screen!=null){
					return screen;
				}
			}else if (item instanceof MDItem){
				for (int j = 0; j < item.getQuestionsLen(); j++) {
					if (item.getQuestion(j).getQuestId().equalsIgnoreCase(questId)){
						return item;
					}
				}
			}
		}
		return null;
	}

	/**
	 * With no table, or no stored entry and no randomizing, the live itemList itself is returned.
	 * Otherwise the stored ids come first, and children absent from them are shuffled and
	 * appended. With children A, B, C and stored "B", a result such as B;C;A is saved. Each id is
	 * resolved through getScreen, which throws when the id is not in this subtree.
	 */
	public ArrayList<MDItem> getScreensInOrder(Hashtable<String, String> order) {
		if (order == null) {
			return itemList;
		}
		String theOrder = order.get("SCREEN_" + getId());
		if (theOrder == null && isRandItems() == false) {
			return itemList;
		}
		ArrayList<String> items = theOrder == null ? new ArrayList<String>()
				: Utils.extractValues(theOrder, ";");
		ArrayList<String> notDoneItems = new ArrayList<String>();
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			if (items.contains(item.getId()) == false) {
				notDoneItems.add(item.getId());
			}
		}
		if (notDoneItems.size() > 0) {
			notDoneItems = ran(notDoneItems);
			if (items.size() > 0) {
				DebugMessage.println("Some items not found in order for "
						+ getId() + " " + notDoneItems, DebugMessage.WARNING);
			}
			items.addAll(notDoneItems);
			DebugMessage.println("Setting new random order for folder "
					+ getId() + " " + items, DebugMessage.MESSAGE);
			order.put("SCREEN_" + getId(), Utils.arrayToStr(items
					.toArray(new String[0]), ";"));
		}

		ArrayList<MDItem> ret = new ArrayList<MDItem>();
		for (int i = 0; i < items.size(); i++) {
			ret.add(getScreen(items.get(i)));
		}
		return ret;
	}

	/**
	 * Moves every element of input into a new list in an order picked by Utils.random, leaving
	 * input empty.
	 */
	protected ArrayList<String> ran(ArrayList<String> input) {
		ArrayList<String> in = input;
		ArrayList<String> ret = new ArrayList<String>();
		while (in.size() > 0) {
			int i = Utils.random(in.size() - 1);
			ret.add(in.remove(i));
		}
		return ret;
	}

	public MDItem getNextPrevScreen(MDItem item, boolean forward) {
		return getNextPrevScreen(item, forward, null);
	}

	public MDItem getNextPrevScreen(MDItem item, boolean forward,
			Hashtable<String, String> order) {
		// The item sits deeper than this folder, so the search is handed to the child folder that
		// contains it. If that folder has no further screen in the chosen direction, the step
		// continues past the folder at this level.
		if (item != null && !item.getParentId().equals(getId())) {
			// Element 0 of the path is the direct child of this folder that contains the item.
			MDFolder folder = (MDFolder) getItem(getParentIdPath(item, this)[0]);
			MDItem itemRet = folder.getNextPrevScreen(item, forward, order);
			if (itemRet == null) {
				return getNextPrevScreen(folder, forward, order);
			} else {
				return itemRet;
			}
		}

		ArrayList<MDItem> itemsList = getScreensInOrder(order);
		// With no current item, the start lies just outside the list, so the first step lands on
		// the first item going forward or the last item going back.
		int itemIndex = forward?-1:itemsList.size();
		if (item != null) {
			itemIndex = itemsList.indexOf(item);
			if (itemIndex == -1){
				throw new Resources.NotFoundException("Screen not found for id '" + item.getId() + "'");	
			}
		}

		if (forward) {
			itemIndex++;
			if (itemIndex == itemsList.size()) {
				return null;
			}
			MDItem item2 = itemsList.get(itemIndex);
			// Entering a folder goes to its first or last screen; an empty folder yields null, and
			// the folder is then skipped by treating it as the current item.
			if (item2 instanceof MDFolder) {
				MDItem inner = ((MDFolder) item2).getNextPrevScreen(null, forward,order);
				return inner != null ? inner : getNextPrevScreen(item2, forward, order);
			} else {
				return item2;
			}
		} else {
			itemIndex--;
			if (itemIndex < 0) {
				return null;
			}
			MDItem item2 = itemsList.get(itemIndex);
			if (item2 instanceof MDFolder) {
				MDItem inner = ((MDFolder) item2).getNextPrevScreen(null, forward,order);
				return inner != null ? inner : getNextPrevScreen(item2, forward, order);
			} else {
				return item2;
			}
		}
	}

	/**
	 * Climbs parent ids and prepends each one, so the result runs from the outermost ancestor to
	 * the immediate parent. It stops once the ancestor reached is a direct child of folder. For
	 * root R, then F1, then F2, then screen S, the result is [F1, F2].
	 */
	public static String[] getParentIdPath(MDItem item, MDScreenHolder folder) {
		ArrayList<String> parentsList = new ArrayList<String>();

		while (item.getParentId() != null) {
			parentsList.add(0, item.getParentId());
			item = folder.getItem(item.getParentId());
			if (folder instanceof MDFolder
					&& ((MDFolder) folder).getId().equals(item.getParentId())) {
				break;
			}
		}
		return parentsList.toArray(new String[0]);

	}

	/**
	 * A child's own questions are checked before its subtree is searched.
	 */
	public MDQuestion getQuestForInnerId(String itemInnerId) {
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			MDQuestion[] quests = item.getQuestions();
			for (int j = 0; j < quests.length; j++) {
				if (quests[j].getInnerId().equalsIgnoreCase(itemInnerId)) {
					return quests[j];
				}
			}
			if (item instanceof MDFolder) {
				MDFolder folder = (MDFolder) item;
				MDQuestion quest = folder.getQuestForInnerId(itemInnerId);
				if (quest != null) {
					return quest;
				}
			}
		}
		return null;
	}
	/**
	 * Sums the counts of the children, so questions stored directly on this folder are not
	 * included.
	 */
	@Override
	public int getQuestionsLen() {
		int len=0;
		for (int i = 0; i < itemList.size(); i++) {
			MDItem item = itemList.get(i);
			len+=item.getQuestionsLen();
		}
		return len;
	}
	
	
	/**
	 * Numbers items depth-first, with a folder and its first child sharing a number. Starting at 1
	 * with children A, F holding C and D, then B, the numbers are A1, F2, C2, D3, B4, and 5 is
	 * returned, one past the last number used.
	 */
	public int setSequence(int seq) {
		int s = seq;
		for (int i = 0; i < itemList.size(); i++,s++) {
			MDItem item = itemList.get(i);
			item.sequence = s;
			if (item instanceof MDFolder) {
				s = ((MDFolder)item).setSequence(s) - 1;
			}
		}
		seqSize = s - seq;
		return s;
	}

	// A negative result means the item was found; its negation is the sequence
	public int getSequence(MDItem item, int seq, Hashtable<String, String> order) {
		int s = seq;
		ArrayList<MDItem> itemsList = getScreensInOrder(order);;
		for (int i = 0; i < itemsList.size(); i++, s++) {
			MDItem item2 =itemsList.get(i);
			if (item2.getId().equals(item.getId())) {
				s = -s;
				break;
			}
			if (item2 instanceof MDFolder) {
				MDFolder folder = (MDFolder) item2;
				// Subtracting one after a folder mirrors setSequence, so the folder's first child
				// shares the folder's number.
				s = folder.getSequence(item, s, order);
				if (s < 0) {
					break;
				}else{
					s--;
				}
			}
		}
		return s;
	}

	/**
	 * Flattens the tree to leaf items in stored order, ignoring any random order.
	 */
	public MDItem[] getAllStore() {
		ArrayList<MDItem> list = new ArrayList<MDItem>();
		for (int i = 0; i < getItemsLen(); i++) {
			MDItem item = getItem(i);
			if (item instanceof MDFolder) {
				list.addAll(Arrays.asList(((MDFolder) item).getAllStore()));
			} else {
				list.add(item);
			}
		}
		return list.toArray(new MDItem[0]);
	}
	
	
	/**
	 * Like getAllStore, but each folder is listed too, just before its contents.
	 */
	public MDItem[] getAllScreens() {
		ArrayList<MDItem> list = new ArrayList<MDItem>();
		for (int i = 0; i < getItemsLen(); i++) {
			MDItem item = getItem(i);
			if (item instanceof MDFolder) {
				list.add(item);
				list.addAll(Arrays.asList(((MDFolder) item).getAllScreens()));
			} else {
				list.add(item);
			}
		}
		return list.toArray(new MDItem[0]);
	}

	public boolean isChildOf(MDItem screen) {
		// A null result means the id is not virtual and is matched as given; matching is
		// exact-case and against leaf items only.
		String virdScreenId = MDVirtItem.getMainScreenId(screen.getId());
		if (virdScreenId == null) {
			virdScreenId = screen.getId();
		}
		MDItem items[] = getAllStore();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getId().equals(virdScreenId)) {
				return true;
			}
		}
		return false;
	}

}
