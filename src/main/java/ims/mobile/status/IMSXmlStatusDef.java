/*
 * Loads the status definitions from a project's XML status file once and keeps them in a static
 * array that every caller shares until clearCache empties it. getStatuses opens the file, parses
 * it through the private constructor and reads each /settings/statuses/status node into an
 * IMSIntStatus. It then makes sure a status 'E' exists and is marked effective. Any exception
 * while opening, parsing or reading makes it return a fixed default list instead, and that list
 * itself is not put into the cache.
 */
package ims.mobile.status;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.XMLDocument;
import ims.mobile.main.ProjectActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IMSXmlStatusDef extends XMLDocument {
	private ProjectActivity pa;
	/**
	 * Static cache, where null means not loaded yet; once set, it is returned whatever argument
	 * later calls pass, until clearCache runs.
	 */
	private static IMSIntStatus[] statuses;
	public final static String STATUSDEF_FILE = "conf/status_def.xml";

	/**
	 * Parses the whole stream here, so the caller may close the stream as soon as construction
	 * returns.
	 */
	private IMSXmlStatusDef(ProjectActivity pa, InputStream is)
			throws SAXException, IOException {
		this.pa = pa;
		read(is);
		setNicePrint(true);
		setRemoveWhiteSpaces(true);
	}

	/**
	 * A missing file, a parse error, no status nodes or a bad attribute value all end in the catch
	 * block, which returns the defaults.
	 */
	public static IMSIntStatus[] getStatuses(ProjectActivity pa) {
		if (statuses != null)
			return statuses;
		try {
			InputStream inputStream = null;
			IMSXmlStatusDef lp;
			try {
				inputStream = pa.openProjectFile(STATUSDEF_FILE);
				lp = new IMSXmlStatusDef(pa, inputStream);
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
			statuses = lp.readStatuses();
			lp.close();
			// check if exists status effective
			if (IMSIntStatus.findStatus(statuses, 'E') == null) {
				// put default status effective
				IMSIntStatus statusE = new IMSIntStatus('E');
				statusE.effective = true;
				// addStatus hands back an array, so the cache must be reassigned to hold the added
				// entry.
				statuses = IMSIntStatus.addStatus(statuses, statusE);
			} else {
				IMSIntStatus statusE = IMSIntStatus.findStatus(statuses,
						'E');
				if (!statusE.isEffective())
					statusE.effective = true;// status E zawsze effective
			}
			return statuses;
		} catch (Exception e) {
			// A missing file is logged as a one-line error message, while other failures log the
			// whole exception.
			if (e instanceof FileNotFoundException) {
				DebugMessage.println("FileNotFoundException:" + e.getMessage(), DebugMessage.ERROR);
			} else {
				DebugMessage.println(e);
			}
			DebugMessage.println("getting default ", DebugMessage.MESSAGE);
			return getStatusDefault();
		}

	}

	/**
	 * Fallback list: E is effective, I, R and Q use the plain constructor, and M is built with 0;
	 * if building fails, an empty array is returned.
	 */
	private static IMSIntStatus[] getStatusDefault() {
		try {
			ArrayList<IMSIntStatus> tmp = new ArrayList<IMSIntStatus>();
			IMSIntStatus statusE = new IMSIntStatus('E');
			statusE.effective = true;
			tmp.add(statusE);
			tmp.add(new IMSIntStatus('I'));
			tmp.add(new IMSIntStatus('R'));
			tmp.add(new IMSIntStatus('Q'));
			tmp.add(new IMSIntStatus('M', 0));
			return tmp.toArray(new IMSIntStatus[0]);
		} catch (Exception e) {
			DebugMessage.println(e);
			return new IMSIntStatus[0];
		}

	}

	private IMSIntStatus[] readStatuses() throws XPathExpressionException {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpathStatuses = factory.newXPath();
		NodeList statusesTmp = (NodeList) xpathStatuses.evaluate(
				"/settings/statuses/status", getDocument(),
				XPathConstants.NODESET);
		DebugMessage.println("statuses len:" + statusesTmp.getLength());
		// An empty node list throws, which getStatuses turns into the default list.
		if ((statusesTmp == null) || (statusesTmp.getLength() == 0))
			throw new IllegalArgumentException(
					"Bad statuses def file for project " + pa.getProjectId());
		ArrayList<IMSIntStatus> statuses = new ArrayList<IMSIntStatus>();
		for (int m = 0; m < statusesTmp.getLength(); m++) {
			IMSIntStatus newStatus = new IMSIntStatus();
			readStatus(statusesTmp.item(m), newStatus);
			DebugMessage.println(m + ":" + newStatus);
			statuses.add(newStatus);
		}
		return statuses.toArray(new IMSIntStatus[0]);
	}

	private IMSIntStatus readStatus(Node statusParam, IMSIntStatus newStatus) {
		// Only the first character of the status attribute is used, so an empty value throws here.
		newStatus.status = getAttribute(statusParam, "status").charAt(0);
		// A non-numeric return_interval throws NumberFormatException while parsing.
		if (getAttribute(statusParam, "return_interval") != null)
			newStatus.return_interval = Integer
					.parseInt(getAttribute(statusParam, "return_interval"));
		// false, true and effective map to the ineffective, returns and effective modes; any other
		// text leaves the mode as the constructor set it.
		if (getAttribute(statusParam, "returns") != null) {
			if (getAttribute(statusParam, "returns").equals("false")) {
				newStatus.setMode(IMSIntStatus.MODE_INEFFECTIVE);
			} else {
				if (getAttribute(statusParam, "returns").equals("true")) {
					newStatus.setMode(IMSIntStatus.MODE_RETURNS);
				} else {
					if (getAttribute(statusParam, "returns").equals("effective")) {
						newStatus.setMode(IMSIntStatus.MODE_EFFECTIVE);
					}
				}
			}
		}
		// A description from the file is applied only to non-system statuses.
		if (!newStatus.isSystem())
			if (getAttribute(statusParam, "desc") != null)
				newStatus.setDesc(getAttribute(statusParam, "desc"));
		return newStatus;
	}

	/**
	 * Makes the next getStatuses call read the file again.
	 */
	public static void clearCache() {
		statuses = null;
	}

}
