/*
 * Scans the app's private "projects" folder for subfolders that hold a project.properties file and
 * turns each one into a ProjectInfo keyed by project id. getProjects drives the scan.
 * readProjectProperties loads one file, or returns null when the file is absent or cannot be read.
 * readAppInfo maps the known keys and the "synchro." keys onto the ProjectInfo. Subfolders without
 * a readable file are skipped.
 */
package ims.mobile.mgmt.synchro;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.Utils;
import ims.mobile.mgmt.main.MgmtActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;

public class InstalledApp 
{
	/**
	 * Returns a map sorted by project id, which is empty when the folder does not exist; if two
	 * folders declare the same id, the one listed later replaces the earlier.
	 */
	public static TreeMap<String, ProjectInfo> getProjects(MgmtActivity activity)
	{
		TreeMap<String, ProjectInfo> projects = new TreeMap<String, ProjectInfo>();
		File dir = new File(activity.getFilesDir(), "projects");
		if (!dir.exists())
			return projects;
		File[] listDirs = dir.listFiles();
		for (File f : listDirs)
		{
			if (f.isDirectory())
			{
				DebugMessage.println("check " + f.getPath(), DebugMessage.MESSAGE);
				Properties ap = readProjectProperties(f);
				if (ap != null)
				{
					ProjectInfo pi = readAppInfo(ap);
					pi.revInfo = Info.getRevInfo(activity, activity.getApplicationContext(), false);
					DebugMessage.println("project " + pi.projectId + " " + pi.title + " " + pi.projectVersion, DebugMessage.MESSAGE);
					projects.put(pi.projectId, pi);					
				}
			}
		}
		return projects;
	}
	/**
	 * Returns null both when the file is missing and when loading throws, so callers must check
	 * for null before use.
	 */
	public static Properties readProjectProperties(File dir)
	{
		FileInputStream fs = null;
		InputStreamReader isr = null;
		Properties prop = new Properties();
		try
		{
			File file = new File(dir, "project.properties");
			if (!file.exists())
				return null;
			fs = new FileInputStream(file);
			// Reading through a UTF-8 reader avoids Properties.load(InputStream), which decodes
			// bytes as ISO-8859-1.
			isr = new InputStreamReader(fs, "utf-8");
			prop.load(isr);
			fs.close();
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
			return null;
		}
		finally
		{
			// Close errors are ignored because the properties have already been loaded, or the
			// method is already returning null.
			if (fs != null)
				try
				{
					fs.close();
				}
				catch (IOException e)
				{
				}
			if (isr != null)
				try
				{
					isr.close();
				}
				catch (IOException e)
				{
				}
		}
		return prop;
	}
	private static ProjectInfo readAppInfo(Properties prop) 
	{
		ProjectInfo pi = new ProjectInfo();
		pi.projectId = prop.getProperty("project.id");
		String r = prop.getProperty("mobi.release");
		String v = prop.getProperty("mobi.version");
		// The two values combine as, for example, version "2.1" and release "5" giving "2.1;5";
		// only one present gives that value alone, and neither gives "-".
		if (Utils.isEmpty(v)&&Utils.isEmpty(r))
		{
			pi.mobiVersion = "-";
		}
		else if (Utils.isEmpty(v))
		{
			pi.mobiVersion = r;
		}
		else if (Utils.isEmpty(r))
		{
			pi.mobiVersion = v;
		}
		else
		{
			pi.mobiVersion = v+";"+r;
		}
		String valuePrSpec = prop.getProperty("project.version");
		// projectVersion keeps its default 0.0 when the key is missing or empty.
		if (Utils.isNotEmpty(valuePrSpec))
		{
			pi.projectVersion = Double.parseDouble(valuePrSpec);
		}
		pi.title = prop.getProperty("project.title");
		Enumeration<Object> en = prop.keys();
		while (en.hasMoreElements())
		{
			String key = (String)en.nextElement(); 
			String val = (String)prop.get(key);
			// keys with the "synchro." prefix are stored without it
			if (key.startsWith("synchro."))
			{
				// The number 8 is the length of "synchro.", so "synchro.targetPointsSource=R" is
				// stored under "targetPointsSource", where isTargetRecord reads it.
				pi.props.put(key.substring(8), val);
			}
		}
		return pi;
	}

}
