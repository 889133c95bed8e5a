package ims.mobile.quest;

/**
 * A folder inside a loop, copied for one loop element. It gets the ids MDVirtItem gives a
 * screen: element id + "_" + id, and "L" + element sequence + inner id.
 */
public class MDVirtFolder extends MDFolder {

	public MDVirtFolder(MDFolder src, MDLoopElem elem) {
		super(src);
		setId(MDVirtItem.getId(src.getId(), elem));
		setInnerId("L" + elem.sequence + src.getInnerId());
		parentId = src.getParentId();
		setLevel(src.getLevel());
	}
}
