/*
 * Maps a project id to a same-named folder under the activity's projects directory and opens files
 * there for reading.
 */
package ims.mobile.files;

import ims.mobile.main.CadasActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProjectFilesImpl implements ProjectFilesInterface 
{
	private CadasActivity ca;
	private String projectId;

	public ProjectFilesImpl(CadasActivity ca, String projectId) 
	{
		this.ca 	   = ca;
		this.projectId = projectId;
	}
	
	public String getProjectId()
	{
		return projectId;
	}
	
	@Override
	public File getProjectsDir() 
	{
		return ca.getProjectsDir();
	}

	@Override
	public File getResultsDir() 
	{
		return ca.getResultsDir();
	}

	@Override
	public File getProjectDir() 
	{
		File projectDir = new File(getProjectsDir(), getProjectId());
		// The folder is created on demand, so even openProjectFile on a missing project leaves an
		// empty folder; the mkdirs result is not checked.
		if (! projectDir.exists())
			projectDir.mkdirs();
		return projectDir;
	}

	@Override
	public InputStream openProjectFile(String name) throws IOException 
	{
		File file = new File(getProjectDir(), name);
		// A missing file surfaces as FileNotFoundException.
		return new FileInputStream(file);
	}

}
