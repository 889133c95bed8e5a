/*
 * Holds one project's metadata, read either from local properties or from the server list,
 * together with the sync action chosen for it; "props" holds extra settings keyed by name.
 */
package ims.mobile.mgmt.synchro;

import java.util.Date;
import java.util.HashMap;

public class ProjectInfo 
{
	public static final int ACTION_UNKNOWN = 0;
	public static final int ACTION_INSTALL = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_REMOVE = 3;
	public static final int ACTION_INSTALL_ERROR = 4;
	public static final int ACTION_UPDATE_ERROR = 5;
	public static final int ACTION_REMOVE_ERROR = 6;
	
	public double projectVersion;
	public String revInfo;
	public String projectId;	
	public String title;
	public String mobiVersion;
	public HashMap<String, Object> props = new HashMap<String, Object>();
	public String resultId;
	/**
	 * Volatile, so a new action written on one thread is seen by threads that read it.
	 */
	public volatile int action = ACTION_UNKNOWN;
	public Date lastUp;

	public ProjectInfo()
	{
		
	}
	
	/**
	 * Returns d only when the key is absent; present values go through toString, so a Boolean or
	 * number from the server comes back as text such as "true" or "12".
	 */
	public String getProperty(String property, String d)
	{
		if (props.containsKey(property)==false)
			return d;
		return props.get(property).toString();
	}
	
	public boolean isTargetRecord()
	{
		String targetPointsSource = getProperty("targetPointsSource", "P");
		// Only the first character is tested, so "R" or "Record" both give true, while the default
		// "P" gives false.
		return (targetPointsSource.charAt(0) == 'R');
	}
	
	
	
}
