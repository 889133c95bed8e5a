/*
 * Map key built from two strings: equals and hashCode both work on the joined text
 * "interaction_sqId", so the two stay consistent with each other.
 */
package ims.mobile.store;

public class MDStoreKey {

	public String iteractionId;
	public String sqId;

	public MDStoreKey(String interaction, String sqId) {
		this.iteractionId = interaction;
		this.sqId = sqId;
	}

	public String toString() {
		return iteractionId + "_" + sqId;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MDStoreKey) {
			return o.toString().equals(this.toString());
		}
		// For any object that is not an MDStoreKey, this is an identity check, so the result is
		// false.
		return super.equals(o);
	}

}
