/*
 * Holds one target address: an id, a fixed array of 50 string fields, and counters and status kept
 * for other code. Fields start as empty strings and the accessors turn null into an empty string.
 * Equality and hashing go by addressId. A clone stores the source id in cloneId, and
 * getIntDatFileName puts that id in front of the address id.
 */
package ims.mobile.target;

import java.io.Serializable;

public class IMSAddress implements Serializable, Cloneable {
    
    static final long serialVersionUID = 6903004862103439001L;

    public static final int FIELDS_COUNT = 50;
    public static final int FIELD_LEN    = 255;  // max fields length

    public String addressId;
    public int    target_count;

    protected String[] fields;
    public boolean available;

    public int completed;
    public Character status;
    public String interrupted;

    public String cloneId;

    public static final String CLEARED_FIELD = "<<cleared>>";

    /**
     * Constructor
     */
    public IMSAddress() {
        target_count  	 = 1;
        fields        	 = new String[FIELDS_COUNT];
        available     	 = true;
        completed     	 = 0;
        status			 = null;
        interrupted      = null;
        cloneId       	 = null;
        
        // Every slot starts as an empty string rather than null, so toString and getFieldAsStr
        // show blanks on a fresh object.
        for (int i = 0; i < FIELDS_COUNT; i++) {
            fields[i] = "";
        }
    }

    /**
     * Simple clone: copies the fields and keeps the source id as cloneId.
     * IMPORTANT: override this method if parent class variables change
     */
    public IMSAddress clone() {
        IMSAddress n = new IMSAddress();

        // Only the field values and the source id are carried over; addressId, status, completed
        // and the other members keep the constructor's defaults.
        n.cloneId = this.addressId;
        
        for (int i = 0; i < FIELDS_COUNT; i++) {
            n.fields[i] = this.fields[i];
        }
        
        return n;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Interviewed: id [");
        sb.append(this.addressId);
        sb.append("], clone [");
        sb.append(this.cloneId);
        sb.append("], fields [");
        for (int i = 0; i < IMSAddress.FIELDS_COUNT; i++) {
            if (i > 0) sb.append(", ");
            sb.append("[");
            sb.append(this.fields[i]);
            sb.append("]");
        }
        sb.append("]");
        
        return sb.toString();
    }

    public String getFieldAsStr(int index) {
        if (index < 0 || index >= fields.length) {
            throw new IllegalArgumentException("Invalid index " + index);
        }
        // A slot can still hold null if it was written directly through the array, so null is
        // returned as an empty string here.
        String ret = fields[index];
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    public void setFieldAsStr(int index, String value) {
        if (value == null) {
            value = "";
        }
        fields[index] = value;
    }
    
    public int hashCode() {
        return addressId == null ? 0 : addressId.hashCode();
    }
    
    public boolean equals(Object o) {
        if (o instanceof IMSAddress) {
            String hid = ((IMSAddress)o).addressId;
            // Ids are compared only when both are present; if either is null the check falls back
            // to object identity.
            if (hid != null && addressId != null) {
                return hid.equals(addressId);
            }
        }
        return super.equals(o);
    }
    
    /**
     * For example, a clone with cloneId A and addressId B gives A_B.dats, the source B itself
     * gives B.dats, and a null addressId gives null.
     */
    public String getIntDatFileName() {
        return (addressId != null ?
            ((cloneId != null ? cloneId + "_" : "") + addressId + ".dats") :
                null);
    }
}
