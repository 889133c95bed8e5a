package ims.mobile.quest;

/**
 * A loop inside a loop, copied for one element of the outer loop. It gets the ids MDVirtItem
 * gives a screen: element id + "_" + id, and "L" + element sequence + inner id.
 */
public class MDVirtLoop extends MDLoop {

	public MDVirtLoop(MDLoop src, MDLoopElem elem) {
		super(src);
		setId(MDVirtItem.getId(src.getId(), elem));
		setInnerId("L" + elem.sequence + src.getInnerId());
		parentId = src.getParentId();
		setLevel(src.getLevel());
		seqSize = src.getSeqSize();
	}
}
