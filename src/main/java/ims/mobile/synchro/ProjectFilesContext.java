/*
 * Maps one project onto app-private storage. It uses a projects folder and a results folder under
 * the activity's files directory, and a per-project folder named by projectId inside projects.
 * Each getter creates its folder when absent, and openProjectFile reads files from the project
 * folder.
 */
package ims.mobile.synchro;

import ims.mobile.files.ProjectFilesInterface;
import ims.mobile.main.CadasActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProjectFilesContext implements ProjectFilesInterface {

	private CadasActivity activity;
	private String projectId;

	public ProjectFilesContext(CadasActivity activity, String projectId){
		
		this.activity = activity;
		this.projectId = projectId;
	}

	public String getProjectId(){
		return projectId;
	};

	@Override
	public File getProjectsDir() {
		
		File projectsDir = new File(activity.getFilesDir(), "projects");
		// The mkdirs result is not checked, so a failed creation shows up only when a file is
		// later opened.
		if (!projectsDir.exists()) {
			projectsDir.mkdirs();
		}		
		return projectsDir;
	}

	@Override
	public File getResultsDir(){
		
		File resultsDir = new File(activity.getFilesDir(), "results");
		if (!resultsDir.exists()) {
			resultsDir.mkdirs();
		}		
		return resultsDir;
	}

	@Override
	public File getProjectDir() {
		
		File projectDir = new File(getProjectsDir(), getProjectId());
		if (!projectDir.exists()) {
			projectDir.mkdirs();
		}		
		return projectDir;
	}

	@Override
	public InputStream openProjectFile(String filename) throws IOException {
		
		// A missing file throws FileNotFoundException, which is an IOException.
		return new FileInputStream(new File(getProjectDir(), filename));
	}
}
