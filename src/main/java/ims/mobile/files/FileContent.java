package ims.mobile.files;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Result and temp files under the results folder of the app (CadasActivity.getResultsDir()), or
 * under its project folder results/&lt;projectId&gt;. Paths are relative; a null dir is the root.
 */
public class FileContent
{
	private File root;

	/** A ProjectActivity gets its own project folder, any other context the results root. */
	public FileContent(Context ctx)
	{
		this(ctx, ctx instanceof ProjectActivity ? ((ProjectActivity) ctx).getProjectId() : null);
	}

	public FileContent(Context ctx, String projectId)
	{
		File base = ctx instanceof CadasActivity ? ((CadasActivity) ctx).getResultsDir() : new File(ctx.getFilesDir(), "results");
		root = projectId == null ? base : new File(base, projectId);
	}

	private File getFile(String dir, String name)
	{
		File d = dir == null ? root : new File(root, dir);
		return name == null ? d : new File(d, name);
	}

	/** Null when the file does not exist. */
	public InputStream getFileInputStream(String dir, String name) throws IOException
	{
		File f = getFile(dir, name);
		return f.isFile() ? new FileInputStream(f) : null;
	}

	/** Creates the missing folders and truncates the file. */
	public OutputStream getFileOutputStream(String dir, String name) throws IOException
	{
		File f = getFile(dir, name);
		f.getParentFile().mkdirs();
		return new FileOutputStream(f);
	}

	/** Entries of dir whose names end with one of the suffixes (all entries with none); null if dir cannot be listed. */
	public DocumentFile[] listDir(String dir, String... suffixes)
	{
		File[] files = getFile(dir, null).listFiles();
		if (files == null) return null;
		ArrayList<DocumentFile> ret = new ArrayList<DocumentFile>();
		for (File f : files)
		{
			boolean match = suffixes == null || suffixes.length == 0;
			for (int i = 0; !match && i < suffixes.length; i++)
				match = f.getName().endsWith(suffixes[i]);
			if (match) ret.add(DocumentFile.fromFile(f));
		}
		return ret.toArray(new DocumentFile[ret.size()]);
	}

	/** Null when the file does not exist. */
	public DocumentFile getDocumentFile(String dir, String name)
	{
		File f = getFile(dir, name);
		return f.exists() ? DocumentFile.fromFile(f) : null;
	}

	/** A null name deletes the folder dir with its content. */
	public boolean deleteFile(String dir, String name)
	{
		return DocumentFile.fromFile(getFile(dir, name)).delete();
	}

	public String getRootInfo()
	{
		return root.getAbsolutePath();
	}
}
