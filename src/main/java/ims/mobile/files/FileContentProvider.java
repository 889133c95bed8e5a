package ims.mobile.files;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.Utils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A content provider that returns MatrixCursor data objects based on the URI.
 * <p>
 * Returns the main directory file list if /files/ is specified in the URI.
 * Returns the project directory file list when /files/&lt;name&gt; is specified.
 * <p>
 * Underlying device file access uses the {@link DocumentFile} library with persisted tree URIs.
 */
public class FileContentProvider extends ContentProvider 
{
	/**
	 * Result codes for delete and update: 1 means done, 0 means the operation returned false, and
	 * negative values mean a failure.
	 */
	public static final int STATUS_DONE      = 1;
	public static final int STATUS_NOT_DONE  = 0;
	public static final int STATUS_ERROR     = -1;
	public static final int STATUS_NOT_FOUND = -2;
	
	/**
	 * These are the cursor column names; "_display_name" and "_size" match the OpenableColumns
	 * names.
	 */
	public static final String	COLUMN_DISPLAY_NAME		= "_display_name";
	public static final String	COLUMN_URI				= "uri";
	public static final String	COLUMN_IS_DIRECTORY		= "isDirectory";
	public static final String	COLUMN_SIZE				= "_size";
	public static final String	COLUMN_LAST_MODIFIED	= "lastModified";

	/**
	 * These are query parameter names read from incoming URIs, not cursor columns.
	 */
	public static final String DIRECTORY	   = "directory";
	public static final String FILENAME        = "fileName";
	public static final String FILENAME_DEST   = "fileName_dest";
	public static final String APPEND          = "append";

	static final int FILES_MAIN    = 1;
	static final int FILES_PROJECT = 2;
    
    /**
     * Root of every provider path, shared by all instances and the static helpers; set by
     * getPersisted.
     */
    private static DocumentFile cadasDir;
    
    public static final String PROVIDER_NAME = "ims.mobile.provider.Files";
	static final UriMatcher uriMatcher;
	
    static
    {
    	// The path "files" alone selects the main directory; one more segment selects a project
    	// directory by that exact name.
    	uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "files/", FILES_MAIN);
		uriMatcher.addURI(PROVIDER_NAME, "files/*", FILES_PROJECT);
    }

    @Override
	public boolean onCreate() 
	{
		// Provider start fails when no cadas directory can be found or created from the persisted
		// tree permissions.
		getPersisted(getContext());
		return cadasDir != null;
	}

    /**
     * Retrieves file (list of files) data from the content provider
     * 
     * If {@link Uri} is 'files/' then return files list from main directory
     * If {@link Uri} is 'files/&lt;project id&gt;' then return files list from project directory
     * Further subdirectories may be given with the '/' separated "directory" query parameter.
     * 
     * @param uri				URI of the content data
     * @param projection		<b>Not used</b> 
     * @param selection			<b>Not used</b>
     * @param selectionArgs		file name endings allowed {<extension1>, <extension2>, ...}
     * @param sortOrder			<b>Not used</b>
     * @return					rows of file data found
     */
    @Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
    {
        // Return a cursor that works with the requested content provider URI.
    	try
    	{
    		DebugMessage.println("uri:"+uri+
    				" projection:"+(projection == null ? null : new ArrayList<String>(Arrays.asList(projection)))+
    				" selection:"+selection+" selectionArgs:"+(selectionArgs == null ? null : new ArrayList<String>(Arrays.asList(selectionArgs)))+
    				" query:"+uri.getQueryParameterNames());

	    	DocumentFile mainDir;
	    	switch(uriMatcher.match(uri)) 
	    	{
	    	case FILES_MAIN:    // files/
	    		mainDir = cadasDir;
	    		break;
	    	case FILES_PROJECT: // files/projectId/
				// Reading never creates anything: a missing project directory throws
				// FileNotFoundException, and the catch below turns it into a null cursor.
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(), false);
	    		break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	    	// "directory" is a '/'-separated path below mainDir, e.g. "a/b"; every segment must
	    	// already exist here.
	    	DocumentFile dir = getDirectory(mainDir, uri.getQueryParameter(DIRECTORY), false);
	
	    	String[] COLUMNS = new String[]{	
	    							COLUMN_DISPLAY_NAME, 
	    							COLUMN_URI, 
	    							COLUMN_IS_DIRECTORY, 
	    							COLUMN_SIZE,
	    							COLUMN_LAST_MODIFIED
	    							};
	
	        // 5 is only an initial capacity; the cursor grows as rows are added.
	        MatrixCursor matCursor = new MatrixCursor(COLUMNS, 5);

	        DebugMessage.println("mainDir:"+mainDir.getName()+" dir:"+dir.getName()+" read:"+dir.canRead()+" write:"+dir.canWrite()+" list:"+dir.listFiles().length);
	        
	        DocumentFile[] files = dir.listFiles();
	        for (int i = 0; i < files.length; i++)
	        {
	        	// With no selectionArgs every entry is listed. Otherwise a name is kept if it ends
	        	// with any suffix, and it is added once per matching suffix: "a.txt" with {"txt",
	        	// ".txt"} gives two rows.
	        	if (selectionArgs == null || selectionArgs.length == 0)
	        		matCursor.addRow(new Object[] { files[i].getName(), files[i].getUri(), files[i].isDirectory(), files[i].length(), files[i].lastModified() });
	        	else
	        	{
	        		for (String sel : selectionArgs)
	        			if (files[i].getName().endsWith(sel))
	        				matCursor.addRow(new Object[] { files[i].getName(), files[i].getUri(), files[i].isDirectory(), files[i].length(), files[i].lastModified() });
	        	}
	        }
	        // Observers registered on this uri are told when the listing may have changed.
	        matCursor.setNotificationUri(getContext().getContentResolver(), uri);	
	         
	        return matCursor;
    	}
    	catch (Exception e)
    	{
    		DebugMessage.println(e);
    		// Every failure, including an unknown URI, reaches the caller as a null cursor.
    		return null;
    	}
    }


    @Override
	public Uri insert(Uri uri, ContentValues values) 
    {
    	try
    	{
    		DebugMessage.println("uri:"+uri+" query:"+uri.getQueryParameterNames());
    		
    		DocumentFile mainDir;
	    	switch(uriMatcher.match(uri)) 
	    	{
	    	case FILES_MAIN:    // files/
	    		mainDir = cadasDir;
	    		break;
	    	case FILES_PROJECT: // files/projectId/
				// Inserting creates a missing project directory and any missing "directory"
				// segments.
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(), true);
	    		break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	    	DocumentFile dir = getDirectory(mainDir, uri.getQueryParameter(DIRECTORY), true);
	    	
	    	String fileName = uri.getQueryParameter(FILENAME);
	    	
	    	// With no fileName, the result is the directory's own uri, created if needed.
	    	if (fileName == null)
	    	{
	    		// no file requested - return the directory uri
	    		
	    		uri = dir.getUri();
	    	}
	    	else
	    	{
	    		// check whether file dir/fileName exists
	
	    		DocumentFile file = findFile(dir, fileName);
	    		
	    		// An existing file yields null, the same result as a failure in the catch below.
	    		if (file != null)
	    			return null; // already exists
	    		
	    		// create file dir/fileName
	    		
	    		file = createFile(dir, fileName);
	    		
	    		uri = file.getUri();
	    	}
             
	        return uri;
    	}
    	catch (Exception e)
    	{
    		DebugMessage.println(e);
    		return null;
    	}
    }

	/**
	 * Deletes directory or file.
	 * 
	 * @param uri				URI of the main or project directory; "directory" and "fileName" query parameters select the target
	 * @param selection			<b>Not used</b>
	 * @param selectionArgs		<b>Not used</b>
	 */
    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
        try
        {
    		DebugMessage.println("uri:"+uri+" query:"+uri.getQueryParameterNames());
    		
    		DocumentFile mainDir;
	    	switch(uriMatcher.match(uri)) 
	    	{
	    	case FILES_MAIN:    // files/
	    		mainDir = cadasDir;
	    		break;
	    	case FILES_PROJECT: // files/projectId/
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(), false);
	    		break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	    	DocumentFile dir = getDirectory(mainDir, uri.getQueryParameter(DIRECTORY), false);
	    	
	    	String fileName = uri.getQueryParameter(FILENAME);
	    	
	    	// With no fileName the selected directory itself is removed after its contents; with
	    	// no "directory" parameter that is the main or project directory.
	    	if (fileName == null)
	    	{
	    		// delete dir        		
	        		
	    		deleteContent(dir);
	    		return (dir.delete() ? STATUS_DONE : STATUS_NOT_DONE);
	    	}
	    	else
	    	{
	    		// delete file
	    		
	    		DocumentFile file = findFile(dir, fileName);
	    		
	    		if (file == null)
	    			return STATUS_NOT_FOUND;
	    		
	    		return (file.delete() ? STATUS_DONE : STATUS_NOT_DONE);
	    	}
        }
        catch (FileNotFoundException e)
        {
    		DebugMessage.println(e);
        	return STATUS_NOT_FOUND;
        }
        catch (Exception e)
        {
    		DebugMessage.println(e);
        	return STATUS_ERROR;
        }
    }
    
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{		
		// Update a file
		
        try
        {
    		DebugMessage.println("uri:"+uri+" query:"+uri.getQueryParameterNames());
    		
    		DocumentFile mainDir;
	    	switch(uriMatcher.match(uri)) 
	    	{
	    	case FILES_MAIN:    // files/
	    		mainDir = cadasDir;
	    		break;
	    	case FILES_PROJECT: // files/projectId/
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(), false);
	    		break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
	        }
        	DocumentFile dir = getDirectory(mainDir, uri.getQueryParameter(DIRECTORY), false);

	    	String fileName = uri.getQueryParameter(FILENAME);
	    	// FILENAME_DEST is a new name within the same directory. A missing FILENAME matches no
	    	// file and gives STATUS_NOT_FOUND.
	    	String fileNameDest = uri.getQueryParameter(FILENAME_DEST);
	    	
       		DocumentFile file = findFile(dir, fileName);
    		
    		if (file == null)
    			return STATUS_NOT_FOUND;
    		
    		// rename dir/fileName to the new name
    		
    		return (file.renameTo(fileNameDest) ? STATUS_DONE : STATUS_NOT_DONE);
        }
        catch (FileNotFoundException e)
        {
    		DebugMessage.println(e);
        	return STATUS_NOT_FOUND;
        }
        catch (Exception e)
        {
    		DebugMessage.println(e);
        	return STATUS_ERROR;
        }
	}
	

    /**
     * {@inheritDoc}
     * 
     * Opens the file selected by the "directory" and "fileName" query parameters.
     * In "w"/"wa" mode the file is recreated unless the "append" query parameter is true.
     */    
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException 
    {
    	try
    	{
    		DebugMessage.println("uri:"+uri+" mode:"+mode+" last:"+uri.getLastPathSegment()+" query:"+uri.getQueryParameterNames());

    		// type of access required
    		
	    	boolean write = mode.equals("w") || mode.equals("wa");
    		
	    	// get starting directory
	    	
	    	DocumentFile mainDir;
	    	switch(uriMatcher.match(uri)) 
	    	{
	    	case FILES_MAIN:    // files/
	    		mainDir = cadasDir;
	    		break;
	    	case FILES_PROJECT: // files/projectId/
				mainDir = findDirectory(cadasDir, uri.getLastPathSegment(), write);
	    		break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	    	
	    	// get file (create if requested)
	    	
	    	boolean append     = Boolean.valueOf(uri.getQueryParameter(APPEND));
	    	String  dirParam   = uri.getQueryParameter(DIRECTORY);
    		String  fileName   = uri.getQueryParameter(FILENAME);
    		
    		DocumentFile dir   = getDirectory(mainDir, dirParam, write);
    		DocumentFile file  = findFile(dir, fileName);

    		if (mode.equals("w") || mode.equals("wa"))
    		{
    			// create or truncate
    			
    			if (! append)
    			{
    				// required to truncate the file
    				
		    		if (file != null)
		    		{
		    			// Truncation is done by deleting and recreating the file. The second
		    			// lookup checks that the delete really took effect before a new file is
		    			// created.
		    			file.delete();
		    			file = findFile(dir, fileName);
		    		}
		    		if (file == null)
		    			file = createFile(dir, fileName);
		    		else
		    		{
		    			// file still exists - this is a problem
		    			
			    		throw new FileNotFoundException("File not cleared before write '"+fileName+"'");
		    		}
	    		}
	    		else if (file == null)
	    			file = createFile(dir, fileName);
    		}
    		else if (file == null)
    			throw new FileNotFoundException("Nie znaleziono pliku '"+fileName+"'");

    		DebugMessage.println("mainDir:"+mainDir.getName()+" dir:"+dir.getName()+" file:"+file.getName()+" read:"+file.canRead()+" write:"+file.canWrite());
        	
	        // The document uri is opened through the content resolver, so the persisted tree
	        // permission governs access.
	        return getContext().getContentResolver().openFile(file.getUri(), mode, null);
    	}
    	catch (FileNotFoundException e)
    	{
    		DebugMessage.println(e);
    		throw(e);
    	}
    }
    
    /**
     * Depth-first: a subdirectory is emptied before it is deleted. Delete results are ignored.
     */
    protected static void deleteContent(DocumentFile dir)
    {
        DocumentFile[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
        	if (files[i].isDirectory())
        		deleteContent(files[i]);
        	files[i].delete();
        }
    }
	
	/**
	 * Finds an existing directory or subdirectory relative to the root {@link DocumentFile}. 
	 * If not found it will be created relative to the root {@link DocumentFile}.
	 * <p>
	 * A directory name might use "/" to create a path of subdirectories.
	 * <p>
	 * Returns the subdirectory {@link DocumentFile}. null returned if directory could not be attained
	 * 
	 * @param mainDir		The root DocumentFile
	 * @param directory		The directory name to find or create
	 */
    // main, sub directory, sub/sub2 directory support
    protected static DocumentFile getDirectory(DocumentFile mainDir, String directory)
    {
    	// With create true, findDirectory never throws, so this null return is not reached through
    	// that path.
    	try
    	{
    		return getDirectory(mainDir, directory, true);
    	}
    	catch (FileNotFoundException e)
    	{
    		return null;
    	}
    }
	
	/**
	 * Finds an existing directory or subdirectory relative to the root {@link DocumentFile}. 
	 * If not found it will be created relative to the root {@link DocumentFile} if create is true.
	 * <p>
	 * A directory name might use "/" to create a path of subdirectories.
	 * <p>
	 * Returns the subdirectory {@link DocumentFile}.
     * <p>
     * @throws FileNotFoundException if a directory is missing and create is false
     */
	protected static DocumentFile getDirectory(DocumentFile mainDir, String directory, boolean create) throws FileNotFoundException
	{
    	DocumentFile dir = mainDir;
    	
    	if (! Utils.isEmpty(directory))
    	{
	    	// split drops trailing empty strings, so "a/b/" behaves like "a/b". A leading or
	    	// doubled '/' yields an empty segment name that is looked up like any other.
	    	String[] dirs = directory.split("/");
	    	for (String dirName : dirs)
	        	dir = findDirectory(dir, dirName, create);
    	}
    	
    	return dir;
	}
	
    protected static DocumentFile findDirectory(DocumentFile dir, String findDir)
    {
    	try
    	{
    		return findDirectory(dir, findDir, true);
    	}
    	catch (FileNotFoundException e)
    	{
    		// should not happen when creating
    		DebugMessage.println(e);
    		return null;
    	}
    }

    /**
     * Matches only directories, by exact, case-sensitive name. A file with the same name is
     * ignored and a directory is created beside it.
     */
    protected static DocumentFile findDirectory(DocumentFile dir, String findDir, boolean create) throws FileNotFoundException
    {
        DocumentFile[] files = dir.listFiles();
    	for (DocumentFile file : files)
    	{
            if (file.isDirectory() && file.getName().equals(findDir))
                return file;
        }
    	// finddir not found
    	if (! create)
        	throw new FileNotFoundException("Nie znaleziono katalogu '"+findDir+"'");
        return dir.createDirectory(findDir);
    }
	
    protected static DocumentFile createFile(DocumentFile dir, String fileName)
    {
		String extension = null;
		// The extension is the text after the last dot, lowercased for the MIME lookup: "Plan.PDF"
		// gives "pdf". A name with no dot leaves it null.
		if (fileName.lastIndexOf(".") != -1)
			extension = fileName.substring(fileName.lastIndexOf(".")).toLowerCase().substring(1);
		String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return dir.createFile(contentType, fileName);
    }
	
    /**
     * Matches only regular files, by exact name; a null name matches nothing, so the result is
     * null.
     */
    protected static DocumentFile findFile(DocumentFile dir, String findFile)
    {
        DocumentFile[] files = dir.listFiles();
    	for (DocumentFile file : files)
    	{
            if (file.isFile() && file.getName().equals(findFile))
                return file;
        }
        return null;
    }

    /**
     * Returns the "cadas" directory found in the persisted tree URI permissions,
     * creating it in the external storage tree if it does not exist.
     * 
     * @param context
     * @return the cadas directory or null
     */
	protected static DocumentFile getPersisted(Context context) 
	{
		// Only a found directory short-circuits; a null result is searched again on every call.
		if (cadasDir != null)
			return cadasDir;
		
		// persisted
		
		DocumentFile extstor = null;   // find external storage directory - look for main names first then ext
	           
		// Name of the primary external storage directory, used to pick which tree gets a new cadas
		// directory.
		String extstorName = "0";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.getExternalStorageDirectory() != null)
			extstorName = Environment.getExternalStorageDirectory().getName();
		
		DocumentFile cadas  = null;
		
		try
		{
	        DebugMessage.println("persisted:"+context.getContentResolver().getPersistedUriPermissions());
        	
	        Iterator<UriPermission> persisted = context.getContentResolver().getPersistedUriPermissions().iterator();
        	while (persisted.hasNext())
        	{
	        	UriPermission o = persisted.next();

	        	DocumentFile df = DocumentFile.fromTreeUri(context, o.getUri());
	        	
	        	DebugMessage.println("- "+o.getUri().toString()+
	        					" name:"+df.getName()+
	        					" dir:"+df.isDirectory()+
	        					" read:"+df.canRead()+
	        					" write:"+df.canWrite()+
	        					" persist:"+(o.getPersistedTime() != UriPermission.INVALID_TIME));
	
	        	// The first tree is taken, then replaced by any later tree that has no name or
	        	// whose name equals extstorName, so the last such tree wins.
	        	if (extstor == null || df.getName() == null || df.getName().equals(extstorName))
	        		extstor = df;

	        	// Trees are searched in permission order and the first cadas directory found ends
	        	// the loop.
	        	cadas = findCadasDir(df);
	        	if (cadas != null)
	        		break;
	        }
        	
	        if (cadas != null)
	        {
	        	DebugMessage.println("-------------- cadas dir found uri:"+cadas.getUri());
	        }
	        else if (cadas == null && extstor != null)
	        {
	        	// create main cadas directory
	        	
	        	cadas = extstor.createDirectory("cadas");
	        	DebugMessage.println("!!!!!!!!!!!!!! cadas dir created uri:"+cadas.getUri());
	        }
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
		}

		// Caches null too, which is what lets a later call retry.
		cadasDir = cadas;
    	
		return cadas;
	}
	
	/**
	 * Depth-first walk of the whole tree. A case-insensitive "cadas" name matches, including the
	 * starting directory itself.
	 */
	protected static DocumentFile findCadasDir(DocumentFile dir)
	{ 
		DebugMessage.println("dir:"+dir.isDirectory()+" name:"+dir.getName());
		
		if (dir.isDirectory())
		{
			if (dir.getName().equalsIgnoreCase("cadas"))
				return dir;
			else
				for (DocumentFile sub : dir.listFiles())
				{
					DocumentFile subResult = findCadasDir(sub);
					if (subResult != null)
						return subResult;
				}
		}
			
		return null;
	}
		

	/**
     * The MIME type used for returning files (multiple row directory data).
     * 
     * This type determines the cursor data rows returned (MatrixCursor)
     */
    @Override
	public String getType(Uri uri) 
    {
        // Both URI forms return multi-row directory listings, so they share one MIME type.
        switch(uriMatcher.match(uri)) 
        {
            // Get all directory content values.
            case FILES_MAIN:
                return "vnd.android.cursor.dir/vnd.example.dirs";
            case FILES_PROJECT:
                return "vnd.android.cursor.dir/vnd.example.dirs";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
