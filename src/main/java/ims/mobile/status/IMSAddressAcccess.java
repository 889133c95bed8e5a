/*
 * Holds the address access settings: access mode and type, contact limits, appointment rules, a
 * priority string of status codes, a blocked string and a sort order. The sort order is kept as
 * one string such as "ASC:id;DESC:name". setSortPriorityCol writes that string from a SortColumn
 * array and getSortPriorityCol reads it back. getPriority(char) turns the priority string into a
 * rank for a status code.
 */
package ims.mobile.status;

import ims.mobile.common.StringUtils;
import ims.mobile.db.SortColumn;

import java.io.Serializable;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Vector;

public class IMSAddressAcccess implements Serializable{
	
	public enum AccessMode {AUTOMATIC, MANUAL}
	public enum AccessType {RANDOM, SEQUENTIAL};

	private AccessMode accessMode = AccessMode.AUTOMATIC;
	private AccessType accessType = AccessType.RANDOM;
	
	private int contactsPerPage = 10;
	private int contactsLimitWhole = 10;
	private int contactsLimitDaily = 5;
	private boolean showContactData;
	
	private boolean appointmentSameInterviewer;
	private int appointmentShowBefore;
	private int appointmentExpiration = 4*60;
	
	private String priority = "";
	private String blocked = "";
	/**
	 * Null means no sort order; otherwise it holds semicolon-separated entries, each ASC: or DESC:
	 * followed by a column name.
	 */
	private String sortPriority  = null; //search order, sorting query
	
	private Time appointmentFrom = null;
	private Time appointmentTo = null;
	private boolean appointmentAllowWeekend = true;
	private boolean appointmentAllowBeyongDateOfProject = true;
	
	private boolean joinAnotherProject = false;
	private boolean onlyAssignedRecords = false;
	private String appointmentReset = null;

	public IMSAddressAcccess(){}
	
	/**
	 * Copies field by field, so the two java.sql.Time references are shared with the source object
	 * rather than duplicated.
	 */
	public IMSAddressAcccess(IMSAddressAcccess cl){
		this.accessMode = cl.accessMode;
		this.accessType = cl.accessType;
		this.contactsPerPage = cl.contactsPerPage;
		this.contactsLimitWhole = cl.contactsLimitWhole;
		this.contactsLimitDaily = cl.contactsLimitDaily;
		this.showContactData = cl.showContactData;
		this.appointmentSameInterviewer = cl.appointmentSameInterviewer;
		this.appointmentShowBefore = cl.appointmentShowBefore;
		this.appointmentExpiration = cl.appointmentExpiration;
		this.priority = cl.priority;
		this.blocked = cl.blocked;
		this.sortPriority = cl.sortPriority;
		this.appointmentFrom = cl.appointmentFrom;
		this.appointmentTo = cl.appointmentTo;
		this.appointmentAllowWeekend = cl.appointmentAllowWeekend;
		this.appointmentReset = cl.appointmentReset;
		this.appointmentAllowBeyongDateOfProject = cl.appointmentAllowBeyongDateOfProject;
		this.joinAnotherProject = cl.joinAnotherProject;
		this.onlyAssignedRecords = cl.onlyAssignedRecords;
	}

	public String getPriority() {
		return priority;
	}
	
	public String getBlocked() {
		return blocked;
	}

	public String getSortPriority() {
		return sortPriority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public void setBlocked(String blocked) {
		this.blocked = blocked;
	}

	public void setSortPriority(String sortPriority) {
		this.sortPriority = sortPriority;
	}

	public void setSortPriorityCol(SortColumn[] sortColumns) {
		// A null or empty array stores null, which getSortPriorityCol turns back into an empty
		// array.
		if (sortColumns == null || sortColumns.length == 0)
			this.sortPriority  = null;
		else{
			this.sortPriority  = "";
			for (int i=0; i < sortColumns.length; i++) {
				// A separator goes before every entry but the first: columns id ascending and name
				// descending give "ASC:id;DESC:name".
				this.sortPriority += (i == 0 ? "" : ";");
				this.sortPriority += (sortColumns[i].ascending ? "ASC:" : "DESC:") + sortColumns[i].columnName;
			}
		}
	}
	
	public SortColumn[] getSortPriorityCol() {
    	if (this.getSortPriority() == null)
    		return new SortColumn[0];
		Vector<String> pr_s = StringUtils.strToArray(this.getSortPriority(), ";");
		ArrayList<SortColumn> sort= new ArrayList<SortColumn>();
		for (int i = 0; i < pr_s.size(); i++) {
			String st = pr_s.get(i);
			SortColumn sc = new SortColumn();
			// Any entry that does not start with ASC: counts as descending. The column is the text
			// after the first colon, or the whole entry when there is no colon, since indexOf then
			// returns -1.
			sc.ascending = st.startsWith("ASC:");
			sc.columnName = st.substring(st.indexOf(':')+1);
			sort.add(sc);
		}
		return sort.toArray(new SortColumn[0]);
	}

	public int getPriority(char st) {
		String pr = getPriority();
		// The rank is the code's index in the priority string, and codes not listed get the string
		// length so they rank after every listed one. With "MSXT", 'S' gives 1 and 'Q' gives 4.
		int pos = pr.indexOf(st); 
		if (pos == -1)
			return pr.length();
		else
			return pos;
	}

    public boolean isNoPriority() {
		return StringUtils.isEmpty(getPriority());
	}

	@Override
	public String toString() {
		return "IMSAddressAcccess [accessMode=" + accessMode + ", accessType="
				+ accessType + ", priority=" + priority + ", blocked="
				+ blocked + ", sort=" + sortPriority + "]";
	}
}
