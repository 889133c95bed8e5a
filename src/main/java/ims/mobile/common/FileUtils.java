/*
 * Provides static helpers for local files and for folders reached through FileContent: age-based
 * cleanup, zip extraction, single-file copy and full folder deletion. Both cleanup walks and
 * DeleteFolder recurse depth-first, deleting files before listing the directory again and removing
 * it only if that second listing is empty. Zip extraction writes each entry under the destination,
 * refuses entries that resolve outside it, and skips files whose stored time and size already
 * match. No state is shared between calls.
 */
package ims.mobile.common;

import androidx.documentfile.provider.DocumentFile;

import ims.mobile.files.FileContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils
{

	// Deletes files older than msec milliseconds, then the directory itself if it is left empty
	public static void FindDelete(File dir,long msec)
	{
		File [] lst = dir.listFiles();
		if(lst != null)
		{
			for (int i=0; i< lst.length; i++)
			{
				if(lst[i].isDirectory())
				{
					FindDelete(lst[i],msec);
				}
				else
				{
					// A file is deleted when its time is before now minus msec, e.g. msec =
					// 86400000 removes a file modified two days ago but keeps one from an hour
					// ago; a time of 0 means the time is unknown, so that file is kept.
					if(lst[i].lastModified() < (SystemClock.currentTimeMillis() - msec) && lst[i].lastModified() != 0)
					{
						if(lst[i].delete())
						{
							DebugMessage.println("File " + lst[i].getAbsolutePath() + " it has been deleted ", DebugMessage.MESSAGE);
						}
					}
				}		
			}
			
			// The directory is listed again because the loop may have removed files or emptied
			// subdirectories; a directory that still holds recent files is kept.
			lst = dir.listFiles();
			if(lst != null && lst.length == 0)
			{						
				if(dir.delete())
				{
					DebugMessage.println("Directory " + dir.getAbsolutePath() + " it has been deleted ", DebugMessage.MESSAGE);
				}
			}
		}
	}
	
	
	/**
	 * Runs the same age-based cleanup over a FileContent folder, building child paths by joining
	 * names with '/'.
	 */
	public static void FindDelete(FileContent fc, String dir, long msec)
	{
		DocumentFile [] lst = fc.listDir(dir);
		if(lst != null)
		{
			for (int i=0; i< lst.length; i++)
			{
				if(lst[i].isDirectory())
				{
					FindDelete(fc, dir + '/' + lst[i].getName(), msec);
				}
				else
				{
					if(lst[i].lastModified() < (SystemClock.currentTimeMillis() - msec) && lst[i].lastModified() != 0)
					{
						String fname = lst[i].getName();
						if(fc.deleteFile(dir,fname))
						{
							DebugMessage.println("File " + dir + '/' + fname + " has been deleted ", DebugMessage.MESSAGE);
						}
					}
				}		
			}
			
			lst = fc.listDir(dir);
			if(lst != null && (lst.length == 0))
			{						
				// Called with a null file name when the directory itself is to be removed.
				if(fc.deleteFile(dir, null))
				{
					DebugMessage.println("Directory " + dir + " has been deleted ", DebugMessage.MESSAGE);
				}
			}
		}
	}
	

	static public void extractZip(File src, File dst) throws IOException 
	{
      InputStream  in = null;
      try
      {
			in = new FileInputStream(src);

			// The zip reader closes this stream as well; the close in finally covers a failure
			// while creating or reading it.
			extractZip(in, dst);
      } 
      finally
      {
			if(in != null)
			{
				try{in.close();}catch(IOException e){}
			}
      }
	}
	
	static public void extractZip(InputStream src, File dst) throws IOException 
	{
		/* Stream to read file */
		ZipInputStream zin = null;
		ZipEntry files;
		try
		{
			zin = new ZipInputStream(src);
			while ((files = zin.getNextEntry()) != null) 
			{
				File out_file = new File(dst,files.getName());
				
				// Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
				// dst and is rejected; adding the separator stops a sibling like "out2" from
				// passing as a prefix of "out".
				String dstPath = dst.getCanonicalPath();
				String outPath = out_file.getCanonicalPath();
				if (!outPath.equals(dstPath) && !outPath.startsWith(dstPath + File.separator)) 
				{
					throw new SecurityException("Zip Path Traversal " + files.getName());
				}
				
				if(files.isDirectory())
				{
					out_file.mkdirs();
					continue;
				}
				
				// If the entry size is unknown it is -1 and never matches, so the file is
				// extracted again.
				if(out_file.exists() &&  out_file.lastModified() == files.getTime() && out_file.length() == files.getSize())
				{
					DebugMessage.println("no changes " + out_file.getPath() + ", skip");
				}
				else
				{
					FileOutputStream fout = null;
					try
					{
						DebugMessage.println("extract " + out_file.getPath() + ", size=" + files.getCompressedSize());
						if(!out_file.getParentFile().exists()) out_file.getParentFile().mkdirs();
						fout =  new FileOutputStream(out_file);
						
						// The zip stream yields only the current entry's bytes until the next
						// getNextEntry call.
						Utils.copy(zin, fout);
						fout.close();
					}
					finally
					{
						if(fout != null)
						{
							try{fout.close();}catch(IOException e){}
						}
					}
					
					// Copying the entry time onto the file lets the check above skip it on the
					// next extraction.
					out_file.setLastModified(files.getTime());
				}
				
			}
		}
		finally
		{
			if(zin != null)
			{
				try{zin.close();}catch(IOException e){}
			}
		}
	}
	
	/**
	 * Returns true only if the copy and both closes succeed; any exception is logged and gives
	 * false.
	 */
	static public boolean CopyTo(File source,File dest)
	{
		FileInputStream is = null;
		FileOutputStream os = null;
		try 
		{
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);
			Utils.copy(is,os);
			is.close();
			os.close();
			dest.setLastModified(source.lastModified());
			return true;
		}
		catch(Exception e)
		{
			DebugMessage.println(e.getMessage(), DebugMessage.ERROR);
		}
		finally
		{
			if(is != null)
			{
				try{is.close();}catch(IOException e){}
			}
			if(os != null)
			{
				try{os.close();}catch(IOException e){}
			}
		}
		return false;
	}

	/**
	 * Unlike FindDelete, removes every file regardless of age, then each directory once it is
	 * empty.
	 */
	static public void DeleteFolder(File dir)
	{
		DebugMessage.println("try delete " + dir.getAbsolutePath(),DebugMessage.MESSAGE);
		File [] lst = dir.listFiles();
		if(lst != null)
		{
			for (int i=0; i< lst.length; i++)
			{
				if(lst[i].isDirectory())
				{
					DeleteFolder(lst[i]);
				}
				else
				{
					if(lst[i].delete())
					{
						DebugMessage.println("File " + lst[i].getAbsolutePath() + " has been deleted ", DebugMessage.MESSAGE);
					}
				}
			}
			
			lst = dir.listFiles();
			if(lst != null && lst.length == 0)
			{						
				if(dir.delete())
				{
					DebugMessage.println("Directory " + dir.getAbsolutePath() + " has been deleted ", DebugMessage.MESSAGE);
				}
			}
		}
	}
}
