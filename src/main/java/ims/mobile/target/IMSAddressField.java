/*
 * Describes one column of an address record: its slot index into the address field array, name,
 * description, column name, sequence and flags. The static finders scan an array of these
 * descriptors in order and return the first match, or null if none matches.
 */
package ims.mobile.target;

import java.io.Serializable;

public class IMSAddressField implements Serializable {

	static final long serialVersionUID = -8829862368085679611L;
	
    public static final String RESERVED_USERNAME = "USERNAME";
    public static final String RESERVED_TARGET   = "TARGET";

	public boolean 	noActive;
	public int 		index;
	public String 	name;
	public boolean 	primaryKey;
	public boolean 	ident;
	public Class    type;
	public boolean  readonly;
	public String   desc;
	public int      sequence;   // -1 is not set
	public String   colName;

	public IMSAddressField() {
		noActive   	= false;
		index		= 0;
		name		= "";
		primaryKey 	= false;
		ident		= false;
		type        = null;
		readonly    = false;
		desc        = "";
		sequence    = -1;
		colName     = null;
	}
	
	/**
	 * Copies every member one by one; name, desc, colName and type point to the same objects as in
	 * the source.
	 */
	public IMSAddressField(IMSAddressField n) {
		this.noActive   = n.noActive;
		this.index		= n.index;
		this.name		= n.name;
		this.primaryKey = n.primaryKey;
		this.ident		= n.ident;
		this.type       = n.type;
		this.readonly   = n.readonly;
		this.desc       = n.desc;
		this.sequence   = n.sequence;
        this.colName    = n.colName;
	}
	
	public String toString() {
	    return name;
	}
	
	public static IMSAddressField getAddressFieldForIndex(IMSAddressField[] iaf, int index) {
		for (int i = 0; i < iaf.length; i++) {
		    if (iaf[i].index == index)
		        return iaf[i];
		}
		return null;
	}
	
	/**
	 * Matching ignores case, so a lookup for "username" finds a field named USERNAME; a null name
	 * matches nothing.
	 */
	public static IMSAddressField getAddressFieldForName(IMSAddressField[] iaf, String name) {
		for (int i = 0; i < iaf.length; i++) {
		    if (iaf[i].name.equalsIgnoreCase(name))
		        return iaf[i];
		}
		return null;
	}
    
    /**
     * Unset fields carry sequence -1, so asking for -1 returns the first field without a sequence.
     */
    public static IMSAddressField getAddressFieldForSequence(IMSAddressField[] iaf, int seq) {
        for (int i = 0; i < iaf.length; i++) {
            if (iaf[i].sequence == seq)
                return iaf[i];
        }
        return null;
    }

    public static IMSAddressField getAddressFieldForColumn(IMSAddressField[] iaf, String col) {
        for (int i = 0; i < iaf.length; i++) {
            if (iaf[i].getColName().equalsIgnoreCase(col))
                return iaf[i];
        }
        return null;
    }
	
    public String getColName() {
        // Without an explicit column name, the name comes from the slot index, so index 3 gives
        // f3; the column finder compares against this derived name as well.
        return colName == null ? ("f" + index) : colName;
    }
    
    public String getDescription() {
        // A blank or whitespace-only description falls back to the field name.
        if (desc == null || desc.trim().equals("")) {
            return name;
        }
        
        return desc;
    }
}
