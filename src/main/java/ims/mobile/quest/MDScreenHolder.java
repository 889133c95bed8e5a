package ims.mobile.quest;

/**
 * Holds screens and folders: the project itself and every folder.
 */
public interface MDScreenHolder {

	void addItem(MDItem item);

	MDItem getScreen(String id);

	MDItem getItem(String id);

	MDItem getItem(int i);

	int getItemsLen();
}
