/*
 * Loads the address access settings from the project's conf/address_access.xml into an
 * IMSAddressAcccess and keeps the result in one static cache. getAddressAccess opens the file,
 * parses it, reads the first /settings/access element and stores the result. Any Exception along
 * the way is logged and a fresh default object is returned. That default is not cached, so the
 * next call tries the file again. clearCache empties the cache.
 */
package ims.mobile.status;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.XMLDocument;
import ims.mobile.main.ProjectActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IMSXmlAddressAccess extends XMLDocument {
	
	public static final String ACCESS_FILE = "conf/address_access.xml";
	
	/**
	 * Shared by every ProjectActivity: once filled, later calls return it for any project until
	 * clearCache is called.
	 */
	private static IMSAddressAcccess access = null; //cache
	private ProjectActivity pa;

	private IMSXmlAddressAccess(ProjectActivity pa, InputStream is) throws SAXException, IOException {
		this.pa = pa;
		read(is);
		setNicePrint(true);
		setRemoveWhiteSpaces(true);
	}		
	
	public static IMSAddressAcccess getAddressAccess(ProjectActivity pa) {
		if (access != null) return access;
		InputStream is = null;
		try {
			IMSXmlAddressAccess ixa;
			try {
				is = pa.openProjectFile(ACCESS_FILE);
				ixa = new IMSXmlAddressAccess(pa, is);
			} catch (Throwable t) {
				// release the stream before passing the failure on
				if (is != null) is.close();
				// Rethrows the original failure: an Exception reaches the default fallback below,
				// while an Error passes on to the caller.
				throw t;
			}
			if (is != null) is.close();
			access = ixa.readAddressAcccess();
			ixa.close();
			return access;
		} catch (Exception e) {
			if (e instanceof FileNotFoundException)
				DebugMessage.println("FileNotFoundException:" + e.getMessage(), DebugMessage.WARNING);
			else
				DebugMessage.println(e); 
			DebugMessage.println("getting default ", DebugMessage.MESSAGE);
			return getAddressAcccessDefault();
		}
	}

	private IMSAddressAcccess readAddressAcccess() throws XPathExpressionException {
//		<settings>
//			<access>
//				<priority>MSXT</priority>
//				<blocked/>
//				<sort>DESC:id</sort>
//			</access>
//		</settings>
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = (NodeList) xpath.evaluate("/settings/access", getDocument(), XPathConstants.NODESET);
		DebugMessage.println("statuses len:" + nodes.getLength());
		if (nodes == null || nodes.getLength() == 0)
			throw new IllegalArgumentException("Bad address access file for project " + pa.getProjectId());
		// Only the first access element is read, and when there is none the throw above sends
		// getAddressAccess to its defaults.
		Node accessNode = nodes.item(0);
		IMSAddressAcccess access = new IMSAddressAcccess();
		for (int i=0; i<accessNode.getChildNodes().getLength(); i++) {
			Node node = accessNode.getChildNodes().item(i);

			// Names match without regard to case. Unknown children are skipped, a repeated tag
			// overwrites the earlier value, and settings not named here keep their defaults.
			if (node.getNodeName().equalsIgnoreCase("priority")) {
				access.setPriority(getText(node));
	        }
			if (node.getNodeName().equalsIgnoreCase("blocked")) {
				access.setBlocked(getText(node));
	        }
			if (node.getNodeName().equalsIgnoreCase("sort")) {
				access.setSortPriority(getText(node));
	        }
	         
		}
		return access;
	}

	private static IMSAddressAcccess getAddressAcccessDefault() {
		return new IMSAddressAcccess();
	}
	
	public static void clearCache() {
		access = null;
	}
}
