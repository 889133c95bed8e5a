/*
 * Gives file-based access to the projects and results directories and to one project's files.
 */
package ims.mobile.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface ProjectFilesInterface 
{
	public File getProjectsDir();
	public File getResultsDir();
	public File getProjectDir();
	public InputStream openProjectFile(String name) throws IOException;
}
