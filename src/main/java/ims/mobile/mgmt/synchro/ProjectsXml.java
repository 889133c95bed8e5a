/*
 * Downloads the server's project list for the current user, parses each project element into a
 * ProjectInfo, and stores the document's user section locally. getProjects builds the request from
 * the activity's server, connection mode and credentials. It then lets Synchro connect and parse
 * the response, and hands the DOM to readProjects. readProjects may switch debug mode, converts
 * attributes into typed properties, and then calls saveUserInfo. saveUserInfo removes the project
 * nodes from that same document, so it has to run after they have been read.
 */
package ims.mobile.mgmt.synchro;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.XMLDocument;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.mgmt.main.MgmtActivity;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectsXml extends XMLDocument 
{
	private MgmtActivity projectActivity;

	public ProjectsXml(MgmtActivity projectActivity)
	{
		this.projectActivity = projectActivity;
	}
	
	public MgmtActivity getProjectActivity()
	{
		return projectActivity;
	}
	/**
	 * Apart from failures inside force_debug or a single attribute, which are only logged, any
	 * exception discards the partial list and becomes a ClientMessageException with a localized
	 * message.
	 */
	private ProjectInfo[] readProjects(Document doc) throws ClientMessageException
	{
		ArrayList<ProjectInfo> projects = new ArrayList<ProjectInfo>();
		try
		{
			XPath xpath = XPathFactory.newInstance().newXPath();
			try
			{
				String forceDebug = (String)xpath.evaluate("projects/force_debug", doc, XPathConstants.STRING);
				DebugMessage.println("forceDebug:" + forceDebug);
				// force_debug is optional, and an empty value leaves debug mode unchanged; any
				// value other than "true", compared case-insensitively, turns debug off.
				if (forceDebug != null && !forceDebug.equals(""))
				{
					getProjectActivity().setDebug(forceDebug.equalsIgnoreCase("true")); 
				}
			}
			catch (Exception e)
			{
				DebugMessage.println(e);
			}
			NodeList nodes = (NodeList)xpath.evaluate("/projects/project", doc, XPathConstants.NODESET);
			for (int i = 0; i<nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				ProjectInfo pi = new ProjectInfo();
				pi.title = (String)xpath.evaluate("title", node, XPathConstants.STRING);
				// The attribute type is chosen in this order: id and version go to fixed fields,
				// and the rest are tested as boolean, decimal, integer and then plain text. For
				// example, count="12" becomes Integer 12, ratio="-0.5" becomes Float and "1e5"
				// stays a String.
				for (int j = 0; j<node.getAttributes().getLength(); j++)
				{
					Node nodeA = node.getAttributes().item(j);
					String nodeName = nodeA.getNodeName();
					String nodeValue = nodeA.getNodeValue();
					DebugMessage.println(nodeA.getNodeName() + ":" + nodeValue);
					try
					{
						if (nodeName.equalsIgnoreCase("id"))
						{
							pi.projectId = nodeValue;
						}
						else if (nodeName.equalsIgnoreCase("version"))
						{
							// If this parse fails, the catch below stores the raw text in props
							// under "version", and projectVersion stays 0.0.
							pi.projectVersion = Double.parseDouble(nodeValue);
						}
						else if (nodeValue.equalsIgnoreCase("true")||nodeValue.equalsIgnoreCase("false"))
						{
							pi.props.put(nodeName, Boolean.valueOf(nodeValue));	
						}
						else if (nodeValue.matches("^\\-?\\d+\\.\\d+$"))
						{
							pi.props.put(nodeName, Float.parseFloat(nodeValue));												
						}
						else if (nodeValue.matches("^\\-?\\d+$"))
						{
							try
							{
								pi.props.put(nodeName, Integer.parseInt(nodeValue));																	
							}
							catch (NumberFormatException ne)
							{
								DebugMessage.println(ne.getMessage(),DebugMessage.ERROR);
								// A value such as "3000000000" overflows int and is kept as a
								// Long; a value too long even for long fails again and ends in the
								// outer catch as raw text.
								pi.props.put(nodeName, Long.parseLong(nodeValue));																	
							}
						}
						else
						{
							pi.props.put(nodeName, nodeValue);							
						}
					}
					catch (Exception e)
					{
						DebugMessage.println("Exception parsing project property " + nodeName + ":" + nodeValue,DebugMessage.ERROR);
						DebugMessage.println(e);
						// Whatever the failure, the attribute is kept as its raw string, so no
						// attribute is dropped.
						pi.props.put(nodeName, nodeValue);							
					}
				}
				DebugMessage.println("psi="+pi.projectId + " " + pi.props, DebugMessage.MESSAGE);
				projects.add(pi);
			}
			// This call comes after the loop because saveUserInfo removes the project nodes from
			// doc.
			saveUserInfo(doc);
		}
		catch (Exception f)
		{
			DebugMessage.println(f.getMessage(),DebugMessage.ERROR);
			throw new ClientMessageException(projectActivity.getString(R.string.synchro_errorParsingProjects)); 
		}
		return  projects.toArray(new ProjectInfo[0]);
	}
	public ProjectInfo[] getProjects(SynchroView synchroView, Synchro synchro) throws IOException, RemoteConnectException, ClientMessageException, SynchroCancelException
	{
		// Cancellation is checked before any network work; it is checked again after the stream
		// opens and before parsing starts.
		if (synchro.sl.isCancel())
		{
			throw new SynchroCancelException();
		}
		String message = projectActivity.getString(R.string.synchro_projects);
		InputStream is = null;
		synchroView.setProjectInfoText(message, null);
		HttpURLConnection connection = null;
		try
		{
			// The scheme becomes https when the activity asks for a secure connection; the random
			// "nc" value makes each request's query distinct.
			URL url = new URL("http" + (projectActivity.isSecureConn()?"s":"") + "://" + projectActivity.getServer() + "/mobi/synchro_projects.xml?"+EncryptAuth.urlEncodedAuth(projectActivity.getUsername(), projectActivity.getPassword())+"&nc=" + Math.random());
			// the query carries the credentials, so it is left out of the log
			DebugMessage.println(url.getProtocol() + "://" + url.getAuthority() + url.getPath(), DebugMessage.MESSAGE);

			connection = synchro.prepareAndConnect(url);
			is = connection.getInputStream();
			if (synchro.sl.isCancel())
			{
				throw new SynchroCancelException();
			}
			Document doc = synchro.parseResponseAndErrors(is, "synchro_projects.xml");
			synchroView.setProgressFinished();
			return readProjects(doc);			
		}
		finally
		{
			// The stream is closed and the connection released on both success and exception.
			if (is != null)
				try {is.close();} catch(IOException e){}
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Writing is skipped when the root has no user child. Errors are only logged, so the project
	 * list is still returned when saving fails.
	 */
	private void saveUserInfo(Document doc)
	{
		OutputStream projects = null;
		try
		{
			// The document's first child is taken as the root element, the one holding the user
			// and project children.
			Node root = doc.getFirstChild();
			Node[] users = getChildsForName(root, "user");
			if (users.length == 0)
			{
				DebugMessage.println("No user info in project.xml file",DebugMessage.ERROR);
				return;
			}
			// only the user info is stored, project nodes are dropped
			Node[] projectsNodes = getChildsForName(root, "project");
			for (int i = 0; i<projectsNodes.length; i++)
			{
				root.removeChild(projectsNodes[i]);				
			}
			try
			{
				// The remaining document, the root with its user info, is written as projects.xml
				// through FileContent.
				projects = new FileContent(getProjectActivity(), null).getFileOutputStream(null, "projects.xml");
				write(doc, projects);
			}
			finally
			{
				if (projects != null)
					try { projects.close(); } catch (Exception e) {}				
			}			
		}
		catch (Exception e)
		{
			DebugMessage.println(e);						
		}
	}
	
}
