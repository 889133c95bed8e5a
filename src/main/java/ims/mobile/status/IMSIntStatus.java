/*
 * Describes an interview result status keyed by a single character. Upper-case codes are system
 * statuses whose descriptions come from Android string resources, while other codes carry a
 * description set through setDesc. A status is effective, returning or finishing, and an
 * appointment is a returning status whose interval is -1. The static helpers treat arrays of
 * statuses as small lists looked up by code, and fall back to the built-in rules when a code is
 * absent.
 */
package ims.mobile.status;

import android.content.Context;

import ims.mobile.capi.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class IMSIntStatus implements Serializable {
	
	private static final long serialVersionUID = -6327789205069609028L;

	public static final int MODE_EFFECTIVE = 2;
	public static final int MODE_RETURNS = 1;
	public static final int MODE_INEFFECTIVE = 0;
	
	public static final char STATUS_EFFECTIVE = 'E';
	public static final char STATUS_INEFFECTIVE = 'I';
	
	public static final char STATUS_APPOINTMENT = 'A';
	public static final char STATUS_MANUAL = 'M';
	public static final char STATUS_QUOTA = 'Q';
	public static final char STATUS_REFUSE = 'R';
	

	public char status = ' ';
	public boolean returns = false; 
	/**
	 * Stays 30 unless set by the copy constructor or the two-argument constructor; -1 marks an
	 * appointment.
	 */
	public int return_interval = 30;
	
	private String desc = null;
	public boolean effective = false;
	
	public IMSIntStatus() {}
	
	public IMSIntStatus(IMSIntStatus st) {
		status = st.status;
		returns = st.returns;
		return_interval = st.return_interval;
		desc = st.desc;
		effective = st.effective;
	}
	
	/**
	 * Leaves effective false, so the status starts in MODE_INEFFECTIVE.
	 */
	public IMSIntStatus(char status) {
		this.status = status;
		this.returns = false;
		this.return_interval = 30;
	}

	public IMSIntStatus(char status, int return_interval) {
		this.status = status;
		this.returns = true;
		this.return_interval = return_interval;
	}
	
	public String getDesc(Context ct) {
		// Only non-system codes return the stored text; an upper-case code outside the six
		// built-ins gives null.
		if (!Character.isUpperCase(status)) return desc;
		
		if (status == STATUS_EFFECTIVE) return ct.getString(R.string.int_effective);
		if (status == STATUS_INEFFECTIVE) return ct.getString(R.string.int_ineffective);
		
		if (status == STATUS_APPOINTMENT)  return ct.getString(R.string.int_appointment);
		if (status == STATUS_MANUAL) return ct.getString(R.string.int_break);
		if (status == STATUS_QUOTA) return ct.getString(R.string.int_quota);
		if (status == STATUS_REFUSE) return ct.getString(R.string.int_refuse);
		
		return null;
	}
	
	public void setDesc(String desc) {
		// System descriptions come from resources, so storing one for an upper-case code is
		// refused.
		if (!Character.isUpperCase(status)) 
			this.desc = desc;
		else 
			throw new IllegalStateException("Cannot set description for " + status);
	}

	public boolean isSystem() {
		return Character.isUpperCase(status);
	}
	
	public boolean isAppointment() {
		return isReturns() && return_interval == -1;
	}

	public boolean isReturns() {
		return returns; 
	}

	public boolean isEffective() {
		return effective;
	}

	public int getMode() {
		// Effective wins over returns: a status with both flags set reports MODE_EFFECTIVE and
		// "Success".
		if (isEffective()) return MODE_EFFECTIVE;
		if (isReturns()) return MODE_RETURNS;
		return MODE_INEFFECTIVE;
	}
	
	public String getModeStr() {
		switch (getMode()) {
	    	case MODE_EFFECTIVE: return "Success";
	    	case MODE_RETURNS: return "Returns";
	    	case MODE_INEFFECTIVE: return "Finish";
    	}
		return null;
	}
	
	public void setMode(int mode) {
		switch (mode) {
    		// Each mode sets both flags, so setMode never leaves them both true; unknown values
    		// throw.
    		case MODE_EFFECTIVE: effective =  true; returns = false; break;
    		case MODE_RETURNS: effective = false; returns = true; break;
    		case MODE_INEFFECTIVE: effective = false; returns = false; break;
    		default: throw new IllegalArgumentException();
    	}
	}
	
	//-------------------------------statics-------------------------------------
	public static IMSIntStatus findStatus(IMSIntStatus[] statuses, char status) {
		// A linear scan that returns the first match, so when codes repeat the later entries are
		// never found.
		for (int i = 0; i < statuses.length; i++) {
			final IMSIntStatus st = statuses[i];
			if (st.status == status) 
				return st;
		}
		return null;
	}

	public static IMSIntStatus[] addStatus(IMSIntStatus[] statuses, IMSIntStatus status) {
		// Returns a new array one element longer; the input is not changed and duplicate codes are
		// not checked.
		ArrayList<IMSIntStatus> list = new ArrayList<IMSIntStatus>(Arrays.asList(statuses));
		list.add(status);
		return list.toArray(new IMSIntStatus[0]);
	}
	
	public static IMSIntStatus[] remStatus(IMSIntStatus[] statuses, char status) {
		IMSIntStatus st = findStatus(statuses, status);
		if (st == null) return statuses;
		ArrayList<IMSIntStatus> list = new ArrayList<IMSIntStatus>(Arrays.asList(statuses));
		// Removes the first occurrence of the instance findStatus returned. When the code is
		// absent, the input array itself comes back unchanged.
		list.remove(st);
		return list.toArray(new IMSIntStatus[0]);
	}

	public static IMSIntStatus[] clone(IMSIntStatus[] statuses) {
		ArrayList<IMSIntStatus> list = new ArrayList<IMSIntStatus>();
		for (IMSIntStatus st : statuses) {
			// Copies each element through the copy constructor, so edits to the result leave the
			// input untouched.
			list.add(new IMSIntStatus(st));
		}
		return list.toArray(new IMSIntStatus[0]);
	}

	public static boolean equals(IMSIntStatus[] st1, IMSIntStatus[] st2) {
		if (st1.length != st2.length) return false;
		for (IMSIntStatus st : st1) {
			IMSIntStatus st2ByCode = findStatus(st2, st.status);
			if (st2ByCode == null) return false;
			// Compares through toString, which leaves out the description, so statuses that differ
			// only in desc count as equal.
			if (!st.toString().equals(st2ByCode.toString())) return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "IMSIntStatus [status=" + status + ", isEffective()="
				+ isEffective() + ", isReturns()=" + isReturns()
				+ ", isAppointment()=" + isAppointment() + ", isSystem()="
				+ isSystem() + ", return_interval=" + return_interval + "]";
	}
	
	public static boolean isEffective(IMSIntStatus[] statuses, char status) {
		IMSIntStatus st = findStatus(statuses, status);
		if (st != null) return st.isEffective();
		// Codes missing from the array fall back to the built-in rule, under which only 'E' is
		// effective.
		return status == STATUS_EFFECTIVE;
	}
	
	public static boolean isReturns(IMSIntStatus[] statuses, char status) {
		IMSIntStatus st = findStatus(statuses, status);
		if (st != null) return st.isReturns();
		return status == STATUS_APPOINTMENT || status == STATUS_MANUAL; // built-in
	}

	public static boolean isAppointment(IMSIntStatus[] statuses, char status) {
		IMSIntStatus st = findStatus(statuses, status);
		if (st != null) return st.isAppointment();
		return status == STATUS_APPOINTMENT; // built-in
	}
}
