/*
 * Runs a mobile client's synchronization session against the server over HTTP or HTTPS.
 * startSynchronization asks the server for a session id, sendFile uploads each file as a multipart
 * POST that carries that id, and stopSynchronization reports the outcome for the same id. GET
 * requests share prepareAndConnect, which exchanges cookies with the WebView cookie store. Their
 * XML replies pass through parseResponseAndErrors, which turns a server error document into a
 * ClientMessageException. checkAuth checks credentials with the same helpers, and the
 * SynchroListener is polled for cancellation and told about upload progress.
 */
package ims.mobile.synchro;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.documentfile.provider.DocumentFile;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.Info;
import ims.mobile.common.SynchroListener;

import ims.mobile.common.Utils;
import ims.mobile.common.XMLDocument;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Synchro
{

	/**
	 * Status codes; NO_CHANGES is negative so it stays apart from the 0 to 3 range of the other
	 * states.
	 */
	public static final int STATUS_INPROGRESS = 0;
	public static final int STATUS_INTERRUPTED = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISHED = 3;
	public static final int STATUS_NO_CHANGES = -1;
	
	private CadasActivity activity;
	
	private String projectId;
	private String mobiVersion;
	private String revInfo;
	/**
	 * Device id and local address are read once, in the constructor, and sent together as the
	 * "station" value androidId/localIpAddress.
	 */
	private String androidId;
	private String localIpAddress;
	private String projectVersion;
	public SynchroListener sl;
	
	/**
	 * Server session id. It stays null until startSynchronization receives a valid value; while
	 * null, uploads leave out the synchroId part and stopSynchronization returns at once.
	 */
	private String synchroId = null;
	
	public Synchro(CadasActivity activity, String projectId, String mobiVersion, String revInfo, String projectVersion, SynchroListener listener)
	{
		super();
		
		this.activity = activity;
		this.projectId = projectId;
		this.mobiVersion = mobiVersion;
		this.revInfo = revInfo;
		androidId = Info.getAndroidId(activity); 
		localIpAddress = Info.getLocalIpAddress();
		this.projectVersion = projectVersion;
		this.sl = listener;
		
		DebugMessage.println("projectId=" + projectId + ", version=" + mobiVersion + ", revision=" + revInfo + ", projectVersion=" + projectVersion, DebugMessage.MESSAGE);
	}

	
	/**
	 * Must run before the uploads so that sendFile can attach the session id. Only cancellation
	 * reaches the caller; every other exception is logged and leaves synchroId unchanged.
	 */
	public void startSynchronization() throws SynchroCancelException
	{
		if (sl.isCancel()) throw new SynchroCancelException();
		StringBuilder url = null;
		URL u = null;
		HttpURLConnection con = null;
		
		try
		{
			url = new StringBuilder("http").append((activity.isSecureConn() ? "s" : "")).append("://").append(activity.getServer()).append("/mobi/synchro_start.xml?");
			url.append("projectId=").append(projectId);
			url.append("&version=").append(URLEncoder.encode(mobiVersion, "UTF-8"));
			url.append("&revision=").append(URLEncoder.encode(revInfo, "UTF-8"));
			url.append("&station=").append(URLEncoder.encode(androidId + "/" + localIpAddress, "UTF-8"));
			url.append("&projectVersion=").append(URLEncoder.encode(projectVersion, "UTF-8"));
			url.append("&").append(EncryptAuth.urlEncodedAuth(activity.getUsername(), activity.getPassword()));
			// nc carries a random number, so each request URL differs from earlier ones.
			url.append("&nc=").append(Math.random());
			u = new URL(url.toString());
			
			con = prepareAndConnect(u);
			
			Document xml = parseResponseAndErrors(con.getInputStream(), "synchro_start.xml");
			
			Node node = getNode(xml, "synchroId");
			// Accepts only exactly 32 lowercase hex digits after trimming; an upper-case or
			// 31-digit value is ignored and synchroId keeps its previous value.
			if (node != null && node.getTextContent() != null && node.getTextContent().trim().matches("[0-9a-f]{32}")) synchroId = node.getTextContent().trim();
			
			DebugMessage.println("node:" + (node != null ? "nodeText:" + node.getTextContent() : null) + " synchroId:" + synchroId);
			
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
		}
		finally
		{
			if (con != null) con.disconnect();
		}
	}
	
	/**
	 * Reports the session result. With no synchroId it sends nothing. startMessage and endMessage
	 * go through URLEncoder.encode, so they must not be null, or the request is skipped and only
	 * logged.
	 */
	public void stopSynchronization(boolean result, String startMessage, String endMessage, long uploadSize)
	{
		if (synchroId == null) return;
		StringBuilder url = null;
		URL u = null;
		HttpURLConnection con = null;
		
		try
		{
			url = new StringBuilder("http").append((activity.isSecureConn() ? "s" : "")).append("://").append(activity.getServer()).append("/mobi/synchro_stop.xml?");
			url.append("synchroId=").append(synchroId);
			url.append("&status=").append(result);
			url.append("&message=").append(URLEncoder.encode(startMessage, "UTF-8"));
			url.append("&extendedMessage=").append(URLEncoder.encode(endMessage, "UTF-8"));
			url.append("&version=").append(URLEncoder.encode(mobiVersion, "UTF-8"));
			url.append("&revision=").append(URLEncoder.encode(revInfo, "UTF-8"));
			url.append("&uploadSize=").append(uploadSize);
			url.append("&").append(EncryptAuth.urlEncodedAuth(activity.getUsername(), activity.getPassword()));
			url.append("&nc=").append(Math.random());
			DebugMessage.println(url.toString());
			u = new URL(url.toString());
			
			con = prepareAndConnect(u);
			
			Document xml = parseResponseAndErrors(con.getInputStream(), "synchro_stop.xml");
			
			Node node = getNode(xml, "status");
			DebugMessage.println("node:" + (node != null ? "nodeText:" + node.getTextContent() : null));
			// A missing status or "FAILED" in any letter case raises an exception that the catch
			// below only logs, so the outcome shows only in the debug output.
			if (node == null || node.getTextContent() == null || node.getTextContent().equalsIgnoreCase("FAILED")) throw new Exception("stop synchronization error");
			
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
		}
		finally
		{
			if (con != null) con.disconnect();
		}
	}
	
	/**
	 * @return the projectId
	 */
	public String getProjectId() {
		return projectId;
	}


	/**
	 * @param projectId the projectId to set
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}


	/**
	 * One 1 MB buffer per instance, reused by every upload read loop and by the move2trash copy.
	 */
	private byte[] buffer = new byte[1024 * 1024];
	
	/**
	 * Returns whatever sendFile returns; a directory gets "FAILED" before any network work.
	 * f.length() supplies the byte count announced in Content-Length, and the stream is closed
	 * even when the upload throws.
	 */
	public String openFile(String path, DocumentFile f, Integer[] counters) throws Exception
	{
		if (f.isDirectory()) return "FAILED";
		
		InputStream in = null;
		try
		{
			in = new FileContent(activity, projectId).getFileInputStream(path, f.getName());
			return sendFile(in, f.getName(), f.length(), counters);
		}
		finally
		{
			if (in != null) in.close();
		}
	}
	
	/**
	 * Same as the DocumentFile variant, but it reads a plain File directly.
	 */
	public String openFile(File f, Integer[] counters) throws Exception
	{
		if (f.isDirectory()) return "FAILED";
		
		InputStream in = null;
		try
		{
			in = new FileInputStream(f);
			return sendFile(in, f.getName(), f.length(), counters);
		}
		finally
		{
			if (in != null) in.close();
		}
	}
	
	/**
	 * Builds the boundary by appending, one after another, the decimal text of thirteen values
	 * computed as Utils.random(9) * 10 - 1.
	 */
	private String randomBoundary()
	{
		String x = ""; 
		for (int i = 0; i < 13; i++) 
		{
			x += (Utils.random(9) * 10 - 1);
		}
		return x;
	}
	
	/**
	 * Returns null on success, "CANCELED" if the listener cancels, "OUT OF MEMORY ERROR", or the
	 * server's message; other failures are rethrown wrapped in Exception. A non-null counters
	 * array needs at least four non-null entries.
	 */
	private String sendFile(InputStream in, String fileName, long size, Integer[] counters) throws Exception
	{
		if (sl.isCancel()) return "CANCELED";
		// Credentials travel both in the query string and as the username and password form parts
		// below.
		URL url = new URL("http" + (activity.isSecureConn() ? "s" : "") + "://" + activity.getServer() + "/_execute/ims.execute.MobiSynchro?" + EncryptAuth.urlEncodedAuth(activity.getUsername(), activity.getPassword()) + "&nc=" + Math.random());
		DebugMessage.println("fileName=" + fileName + ", size=" + Utils.getBytesHumanReadable(size) + ", url=" + url, DebugMessage.MESSAGE);
		OutputStream out = null;
		InputStream on = null;
		HttpURLConnection con = null;
		try
		{
			// This sets a process-wide system property, so it affects later connections too, not
			// only this one.
			System.setProperty("http.keepAlive", "false");
			con = (HttpURLConnection)url.openConnection();
			
			String boundary = randomBoundary();
			
    		String begDisp = "";
    		// Each form part starts with two dashes plus the boundary given in the Content-Type
    		// header, then its Content-Disposition line, a blank line and the value.
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"username\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += activity.getUsername() + "\r\n";  
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"password\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += activity.getPassword() + "\r\n";  
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"projectId\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += projectId + "\r\n";  
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"container\"" + "\r\n";
    		begDisp += "\r\n";
    		// The container is one backslash-separated path string that ends with the project id.
    		begDisp += "ims_virtual\\system\\synchro data temp\\" + projectId + "\r\n";  
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"version\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += mobiVersion + "\r\n";  
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"revision\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += revInfo + "\r\n";  
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"station\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += androidId + "/" + localIpAddress + "\r\n"; 
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"projectVersion\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += projectVersion + "\r\n"; 
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		begDisp += "Content-Disposition: form-data; name=\"isNewUpload\"" + "\r\n";
    		begDisp += "\r\n";
    		begDisp += "true" + "\r\n"; 
    		
    		// The session part is added only after a successful startSynchronization.
    		if (synchroId != null)
    		{
    			begDisp += "-----------------------------" + boundary + "\r\n";
        		begDisp += "Content-Disposition: form-data; name=\"synchroId\"" + "\r\n";
        		begDisp += "\r\n";
        		begDisp += synchroId + "\r\n"; 
    		}
    		
    		begDisp += "-----------------------------" + boundary + "\r\n";
    		// The file part comes last, so the file's raw bytes can be streamed right after this
    		// header and followed by endDisp.
    		begDisp += "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + "\r\n";
    		begDisp += "Content-Type: text/plain\r\n";
    		begDisp += "\r\n";
    		
    		String endDisp = "";
    		// The closing delimiter is the boundary followed by two dashes; the leading CRLF ends
    		// the file's bytes.
    		endDisp += "\r\n-----------------------------" + boundary + "--\r\n";
    		
    		// character count differs from byte count when the parts contain non-ASCII text
    		if (begDisp.length() != begDisp.getBytes().length) 
    		{
    			DebugMessage.println("begDisp size:" + begDisp.length() + " byte:" + begDisp.getBytes().length, DebugMessage.ERROR);
    			String password = activity.getPassword();
    			// The password is masked before the form header is logged.
    			DebugMessage.println(password != null && !password.isEmpty() ? begDisp.replace(password, "***") : begDisp);
    		}
    		if (endDisp.length() != endDisp.getBytes().length) 
    		{
    			DebugMessage.println("endDisp size:" + endDisp.length() + " byte:" + endDisp.getBytes().length, DebugMessage.ERROR);
    			DebugMessage.println(endDisp);
    		}
			
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "CADAS Android Mobi ver:" + mobiVersion );
			con.setRequestProperty("Accept-Language", activity.getResources().getConfiguration().locale.getLanguage() );
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------" + boundary);
			// The announced length is the header bytes plus the file size plus the trailer bytes;
			// for example 600 + 10,000 + 35 gives 10,635. Both strings are encoded with the
			// platform default charset here and when written, so the counts match what is sent.
			con.setRequestProperty("Content-Length", "" + (begDisp.getBytes().length + size + endDisp.getBytes().length));
			
			con.setDoOutput(true);  
			con.setDoInput(true);
			con.setUseCaches(false);
			// Chunked streaming sends the body in 1024-byte chunks rather than collecting the
			// whole upload in memory first.
			con.setChunkedStreamingMode(1024);
			
			DebugMessage.println("Request Method for this connection is " + con.getRequestMethod(), DebugMessage.MESSAGE);
			DebugMessage.println("URL in this connection is " + con.getURL(), DebugMessage.MESSAGE);
			
			// Cookies stored by earlier responses are attached, so the upload runs in the same
			// server session as the GET requests.
			CookieManager cookieManager = CookieManager.getInstance();
			String cookies = cookieManager.getCookie(con.getURL().toString());
			if (cookies != null) con.setRequestProperty("Cookie", cookies);

			con.connect();

			out = con.getOutputStream();
			out.write(begDisp.getBytes());
			
			int readAll = 0;
			for (;;)
			{
				// The loop stops at end of stream. A cancel between chunks returns "CANCELED" with
				// the request unfinished, and the finally block closes the streams and
				// disconnects.
				int len = in.read(buffer);
				if (len <= 0) break;
				if (sl.isCancel()) return "CANCELED";
				out.write(buffer, 0, len);
				out.flush();
				readAll += len;
				// Progress is reported as bytes sent so far against the size given by the caller.
				sl.setDownloadProgress(readAll, size);
			}
			
			DebugMessage.println("file size:" + size + " readAll=" + readAll, DebugMessage.MESSAGE);
			out.write(endDisp.getBytes());
			out.flush();

			// Reading the header fields waits for the response, which comes only after the whole
			// body, including endDisp, has been written.
			if (con.getHeaderFields() != null)
			{
				List<String> ck = con.getHeaderFields().get("Set-Cookie");
				if (ck != null)
				{
					for (String c : ck)
					{
						cookieManager.setCookie(con.getURL().toString(), c);
					}
				}
				// Flushes the newly stored cookies so later requests can read them.
				CookieSyncManager.getInstance().sync();
			}

			// get back the result
			StringBuffer sb = new StringBuffer();
			on = con.getInputStream();
			InputStreamReader rd = new InputStreamReader(on, "UTF-8");
			// The whole reply is read as UTF-8, one character at a time, into sb.
			int x = 0;
			while ((x = rd.read()) != -1) sb.append((char)x);
			
			String s = sb.toString();
			
			DebugMessage.println("Result " + s, DebugMessage.MESSAGE);
			
			// Success is decided only by the reply ending in "OK"; everything else is returned to
			// the caller as a message.
			if (s.endsWith("OK"))
			{
				if (counters != null)
				{
					counters[0] = (counters[0].intValue() + 1);
					// "ineffective OK" also ends with "effective OK", hence the exclusion. For
					// example "a.csv effective OK" increments counters 0 and 1, "a.csv ineffective
					// OK" increments 0 and 2, and "a.csv interrupted OK" increments 0 and 3.
					if (s.endsWith("effective OK") && !s.endsWith("ineffective OK")) counters[1] = (counters[1].intValue() + 1);
					if (s.endsWith("ineffective OK")) counters[2] = (counters[2].intValue() + 1);
					if (s.endsWith("interrupted OK")) counters[3] = (counters[3].intValue() + 1);
				}
				return null;
			}
			// A reply that starts with the file name loses the name and one separator character;
			// for example fileName "a.csv" with reply "a.csv:duplicate" returns "duplicate".
			if (s.startsWith(fileName)) return s.substring(fileName.length() + 1);
			// The server's size-limit error text is turned into a fixed message.
			if (s.contains("Posted content length of") && s.contains("exceeds limit of")) return "SERVER LIMIT OF FILE SIZE EXCEEDED";
			return s;
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory is turned into a returned message instead of being propagated.
			DebugMessage.println(e);
			return "OUT OF MEMORY ERROR";
		}
		catch (Throwable t)
		{
			DebugMessage.println(t);
			// Any other error is wrapped, so callers see a checked Exception whose cause is the
			// original.
			throw new Exception(t);
		}
		finally
		{
			// Each close is guarded on its own, so a failure in one still lets the rest run, down
			// to disconnect.
			if (on != null)
			{
				try
				{
					on.close();
				}
				catch (Exception ex)
				{}
			}
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception ex)
				{}
			}
			if (con != null)
			{
				try
				{
					con.disconnect();
				}
				catch (Exception ex)
				{}
			}
		}
	}
	
	/**
	 * Moves a project data file into the "trash" area by copying it there and then deleting the
	 * source. Any failure is logged, not thrown.
	 */
	public void move2trash(String filePath)
	{
		FileContent fcDoc = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			DebugMessage.println("Move file '" + filePath + " to trash.", DebugMessage.MESSAGE);
			fcDoc = new FileContent(activity, projectId);
			in = fcDoc.getFileInputStream(ProjectActivity.getProjectData(), filePath);
			out = fcDoc.getFileOutputStream("trash", filePath);
			Utils.copy(in, out, buffer);
			in.close();
			// The delete comes only after a complete copy, so a failed read or write leaves the
			// original in place.
			fcDoc.deleteFile(ProjectActivity.getProjectData(), filePath);
			
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
		}
		finally
		{
			if (in != null) { try { in.close(); } catch (IOException e){} }
			if (out != null) { try { out.close(); } catch (IOException e){} }
		}
	}
	
	
	/**
	 * An inner, non-static class, so each instance is tied to an enclosing Synchro object.
	 */
	public class AuthenticationCanceledException extends Exception
	{

		public AuthenticationCanceledException()
		{
			super("Authentication canceled");
		}
		
	}
	
	/**
	 * Throws RemoteConnectException for a wrong user or password and ClientMessageException for
	 * other server errors. A normal return means the reply held a system element, whose children
	 * are only logged.
	 */
	public void checkAuth(String username, String password) throws RemoteConnectException, AuthenticationCanceledException, IOException, ClientMessageException
	{
		URL url = null;
		HttpURLConnection con = null;
		InputStream in = null;
		
		try
		{
			if (sl.isCancel()) throw new AuthenticationCanceledException();
			url = new URL("http" + (activity.isSecureConn() ? "s" : "") + "://" + activity.getServer() + "/login.xml?" + EncryptAuth.urlEncodedAuth(username,password) + "&nc=" + Math.random());
			DebugMessage.println(url + "", DebugMessage.MESSAGE);
			
			con = prepareAndConnect(url);
			
			in = con.getInputStream();
			// Cancellation is checked again after the round trip, so a cancel during the network
			// wait skips the parsing.
			if (sl.isCancel()) throw new AuthenticationCanceledException();
			Document xml = parseResponse(in, "login.xml");
			
			XmlException ex = getXmlException(xml);
			if (ex != null)
			{
				DebugMessage.println(ex.code + ":" + ex.message);
				// Error codes are compared without regard to letter case. If a server error has a
				// message it wins over its code, and the code is used only when the message is
				// missing.
				if (ex.code != null && ex.code.equalsIgnoreCase("InvalidUserOrPassword"))
				{
					throw new RemoteConnectException(ex.message);
				}
				else if (ex.code != null && ex.code.equalsIgnoreCase("WebSecurityException") && ex.message != null && ex.message.toLowerCase().indexOf("has no read permission") != -1)
				{
					throw new ClientMessageException(activity.getString(R.string.synchro_noMobiInterviewAccess));
				}
				else if (ex.message != null)
				{
					throw new ClientMessageException(ex.message);
				}
				throw new ClientMessageException(ex.code);
			}
			
			
			// A successful login reply contains a system element; without it, the reply is treated
			// as an error page.
			Node node = getNode(xml, "system");
			if (node == null)
			{
				checkForPlainError(xml);
			}
			else
			{
				NodeList list = node.getChildNodes();
				for (int i = 0; i < list.getLength(); i++)
				{
					Node nd = list.item(i);
					// Skips the whitespace text nodes between elements.
					if (nd.getNodeName().equals("#text")) continue;
					DebugMessage.println(nd.getNodeName() + ":" + nd.getTextContent());
				}
			}
		}
		finally
		{
			if (in != null){ try{ in.close(); } catch(IOException e){} }
			if (con != null){ con.disconnect(); }
		}
	}
	
	
	
	/**
	 * Always ends in ClientMessageException. Every exception thrown inside, including the ones
	 * built here, is caught below and converted, so the caller gets only the message text.
	 */
	public void checkForPlainError(Document xml) throws ClientMessageException
	{
		
		try
		{
			XMLDocument ndoc = new XMLDocument(xml);
			String s = ndoc.toString();
			DebugMessage.println("Result " + s, DebugMessage.MESSAGE);
			if (s.indexOf("has no read permission for /ims/") != -1)
			{
				throw new Exception(activity.getString(R.string.synchro_noMobiInterviewAccess));
			}
			String tag = "h4";
			int pos = s.indexOf("<" + tag + ">");
			if (pos == -1)
			{
				tag = "body";
				pos = s.indexOf("<" + tag + ">");
			}
			if (pos != -1)
			{
				int endpos = s.indexOf("</" + tag + ">");
				// Takes the text between the opening and closing tag; for example
				// "<h4>Denied</h4>" gives pos at '<', and pos + 2 + 2 points just past "<h4>",
				// which yields "Denied".
				s = s.substring(pos + tag.length() + 2, endpos);
				throw new Exception(s);
			}
			throw new Exception(s);
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
			throw new ClientMessageException(e.getMessage());
		}
	}
	
	/**
	 * Sends a GET with the shared headers and cookies and returns the open connection; the caller
	 * must read its body and disconnect it.
	 */
	public HttpURLConnection prepareAndConnect(URL url) throws IOException, RemoteConnectException
	{
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("User-Agent", "CADAS Android Mobi ver:" + mobiVersion );
		con.setRequestProperty("Accept-Language", activity.getResources().getConfiguration().locale.getLanguage() );
		con.setDoOutput(false);
		con.setDoInput(true);
		con.setUseCaches(false);
		// Read and connect timeouts are 20 and 30 seconds.
		con.setReadTimeout(20000);
		con.setConnectTimeout(30000);
		
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(con.getURL().toString());
		if (cookies != null) con.setRequestProperty("Cookie", cookies);
		
		con.connect();
		
		DebugMessage.println("HeaderFields:" + con.getHeaderFields());
		if (con.getHeaderFields() != null)
		{
			List<String> cl = con.getHeaderFields().get("Location");
			if (cl != null && cl.get(0).startsWith("https://"))
			{
				con.disconnect();
				throw new RemoteConnectException(activity.getString(R.string.synchro_secureError));
			}
			
			// Cookies from the response go into the WebView store, so later requests, uploads
			// included, send them back.
			List<String> ck = con.getHeaderFields().get("Set-Cookie");
			if (ck != null)
			{
				for (String c : ck)
				{
					cookieManager.setCookie(con.getURL().toString(), c);
				}
			}
			CookieSyncManager.getInstance().sync();
		}
		return con;
	}
	
	/**
	 * Parses the reply and throws if it is a server error document; a permission error gets a
	 * localized text, and otherwise the message or, failing that, the code is used.
	 */
	public Document parseResponseAndErrors(InputStream in, String fileName) throws ClientMessageException
	{
		Document xml = parseResponse(in, fileName);
		
		XmlException ex = getXmlException(xml);
		if (ex != null)
		{
			DebugMessage.println(ex.code + ":" + ex.message);
			if (ex.code != null && ex.code.equalsIgnoreCase("WebSecurityException") && ex.message != null && ex.message.toLowerCase().indexOf("has no read permission") != -1)
			{
				throw new ClientMessageException(activity.getString(R.string.synchro_noMobiInterviewAccess));
			}
			else if (ex.message != null)
			{
				throw new ClientMessageException(ex.message);
			}
			throw new ClientMessageException(ex.code);
		}
		
		return xml;
	}
	
	public Document parseResponse(InputStream in, String fileName) throws ClientMessageException
	{
		try
		{
			// Any failure to build the parser or to parse the reply becomes a localized error that
			// names fileName.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in));
		}
		catch (Exception e)
		{
			DebugMessage.println(e);
			throw new ClientMessageException(activity.getString(R.string.login_fileProcessingError, fileName));
		}
	}
	
	/**
	 * Depth-first search that returns the first element in document order with the given name, or
	 * null. For <r><a><x/></a><x/></r> it returns the x inside a, because it descends into a
	 * before it reaches the later sibling.
	 */
	public Node getNode(Node n, String name)
	{
		NodeList list = n.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node nd = list.item(i);
			if (nd.getNodeName().equals(name))
			{
				return nd;
			}
			
			if (nd.getChildNodes().getLength() > 0)
			{
				Node nd2 = getNode(nd, name);
				if (nd2 != null) return nd2; 
			}
		}
		return null;
	}
	
	/**
	 * Returns the code, message and trace of an error document, or null when the reply is not one;
	 * child elements that are missing leave their field unset.
	 */
	public XmlException getXmlException(Node xml)
	{
		
		// A document with a single child steps down to its root element, so a root named "error"
		// is the one checked.
		if (xml.getChildNodes().getLength() == 1)
		{
			xml = xml.getFirstChild();
		}
		
		if (xml.getNodeName().equalsIgnoreCase("error"))
		{
			XmlException x = new XmlException();
			NodeList list = xml.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				Node nd = list.item(i);
				if (nd.getNodeName().equals("#text")) continue;
				
				if (nd.getNodeName().equals("code"))
				{
					x.code = nd.getTextContent();
				}
				else if (nd.getNodeName().equals("message"))
				{
					x.message = nd.getTextContent();
				}
				else if (nd.getNodeName().equals("trace"))
				{
					x.trace = nd.getTextContent();
				}
			}
			return x;
		}
		
		return null;
	}
	
}
