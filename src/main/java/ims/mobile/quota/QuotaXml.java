/*
 * Loads, merges and saves per-quota XML files for one project, and downloads fresh quota
 * definitions from the server during synchronization. Each quota has its own file named from its
 * quota id, stored encrypted under a .xmls suffix, with a plain .xml file read as a fallback when
 * no encrypted one exists. readQuota copies counts from a file into an existing MDQuota's cells,
 * and updateQuota writes a quota's cells back, rewriting the file only when something changed or a
 * rebuild is forced. synchroQuota fetches the server document, and updatingQuota parses it with
 * parseQuotas and forces a rewrite of every quota file it lists.
 */
package ims.mobile.quota;

import android.app.Activity;

import ims.mobile.capi.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.XMLDocument;
import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;
import ims.mobile.synchro.XmlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The activity and project id are fixed at construction and select where FileContent reads and
 * writes every quota file.
 */
public class QuotaXml extends XMLDocument {
	/**
	 * Gates extra timing and per-cell debug output; it has no effect on what is read or written.
	 */
	private boolean isTest = true;
	private Activity activity;
	private String projectId;

	public QuotaXml(Activity activity, String projectId) throws FileNotFoundException {
		this.activity = activity;
		this.projectId = projectId;
	}

	/**
	 * Takes the project id from the activity itself.
	 */
	public QuotaXml(ProjectActivity activity) throws FileNotFoundException {
		this(activity, activity.getProjectId());
	}

	/**
	 * Fills the given quota from its saved file, matching cells to DEF elements by their answer id
	 * string; returns quietly, leaving the quota untouched, when neither the .xmls nor the .xml
	 * file exists.
	 */
	public void readQuota(MDQuota quota) throws Exception {
		long startTime = SystemClock.currentTimeMillis();
		String fileName = "quota_" + quota.getQuotaId() + ".xmls";
		InputStream is = null;
		try {
			FileContent fileContent = new FileContent(activity, projectId);
			is = fileContent.getFileInputStream(null, fileName);
			// fileName is reassigned so the suffix check below and the error log both use the name
			// of the file actually opened.
			if (is == null) {
				fileName = "quota_" + quota.getQuotaId() + ".xml";
				is = fileContent.getFileInputStream(null, fileName);
			}
			DebugMessage.println("start readQuota file:" + fileName + " exists:" + (is != null) + " title:" + quota.getTitle() + " #" + quota.getQuotaId(), DebugMessage.INFO);
			if (is == null)
				return;

			// Only the .xmls variant is wrapped in the decrypting stream; a plain .xml file is
			// parsed as is.
			if (fileName.endsWith(".xmls"))
				is = new ArchiveCryptInputStream("FILE_PASSWORD_PLACEHOLDER", is);
			DebugMessage.println("read readQuota file:" + fileName, DebugMessage.INFO);
			DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = parser.parse(new InputSource(is));
			// The document's first child is taken as the QUOTA root; an empty document is rejected
			// as a bad file.
			Node node = doc.getFirstChild();
			if (node == null)
				throw new IllegalArgumentException("Bad quota file for project " + projectId + " quotaId:" + quota.getQuotaId());
			String attr = getAttribute(node, "show_quota");
			// A missing attribute becomes null rather than false, so the quota can tell "not set"
			// apart from an explicit false.
			quota.setShowQuota(attr == null ? null : Boolean.valueOf(attr));
			attr = getAttribute(node, "filtered");
			quota.setFiltered(attr == null ? null : Boolean.valueOf(attr));
			Node[] defsNode = getChildsForName(node, "DEF");
			// When the file has no DEF elements at all, the cells keep their current values; only
			// when some exist does a cell without a matching DEF get its target set to 0 in the
			// else branch.
			if (defsNode.length != 0) {
				Node defNode, namedNode;
				for (MDQuotaCell quotaCell : quota.getCells()) {
					defNode = getCellNode(defsNode, quotaCell.getAnswerIdsAsStr());
					if (defNode != null) {
						namedNode = defNode.getAttributes().getNamedItem("filter");
						if (namedNode != null)
							quotaCell.setFilter(namedNode.getNodeValue().charAt(0));
						// Each count is read with the cell's current value passed as the fallback
						// argument.
						quotaCell.setCompleted(getNodeValue(defNode, "completed", quotaCell.getCompleted()));
						quotaCell.setTarget(getNodeValue(defNode, "target", quotaCell.getTarget()));
						quotaCell.setAppointment(getNodeValue(defNode, "appointment", quotaCell.getAppointment()));
						quotaCell.setInterrupted(getNodeValue(defNode, "interrupted", quotaCell.getInterrupted()));
						quotaCell.setProgress(getNodeValue(defNode, "progress", quotaCell.getProgress()));
					} else
						quotaCell.setTarget(0);
				}
			}
			DebugMessage.println("end readQuota file:" + fileName, DebugMessage.INFO);
		} catch (Exception ex) {
			// Logs the offending file through the activity when it is a CadasActivity, otherwise
			// prints the exception, and rethrows in both cases.
			if (activity instanceof CadasActivity)
				Utils.writeFileToLog((CadasActivity) activity, projectId, null, fileName);
			else
				DebugMessage.println(ex);
			throw ex;
		} finally {
			// Close failures are swallowed so they cannot replace the result or an exception
			// already in flight.
			if (is != null)
				try {
					is.close();
				} catch (Exception ex) {
				}
			if (isTest)
				DebugMessage.println(quota.getQuotaId() + ": All time:" + (SystemClock.currentTimeMillis() - startTime));
		}
	}

	/**
	 * Builds new MDQuota objects from a server document shaped QUOTAS > QUOTA > DEFS > DEF, unlike
	 * the local files, whose QUOTA root holds DEF elements directly. Throws if the root is not
	 * QUOTAS (case-insensitive) or if any QUOTA lacks exactly one DEFS child.
	 */
	public MDQuota[] parseQuotas(Document xml) throws Exception {
		long st = SystemClock.currentTimeMillis();
		List<MDQuota> list = new ArrayList<MDQuota>();
		try {
			Node node = xml.getFirstChild();
			if (node == null || !node.getNodeName().equalsIgnoreCase("QUOTAS"))
				throw new IllegalArgumentException("Bad quota file for project " + projectId);
			Node[] quotasNode = getChildsForName(node, "QUOTA");
			Node[] defsNode;
			MDQuota quota;
			String[] answerIds;
			String attr;
			MDQuotaCell quotaCell;
			char filter;
			int target, completed;
			for (Node quotaNode : quotasNode) {
				quota = new MDQuota();
				quota.setQuotaId(getAttribute(quotaNode, "id"));
				attr = getAttribute(quotaNode, "show_quota");
				quota.setShowQuota(attr == null ? null : Boolean.valueOf(attr));
				attr = getAttribute(quotaNode, "filtered");
				quota.setFiltered(attr == null ? null : Boolean.valueOf(attr));
				defsNode = getChildsForName(quotaNode, "DEFS");
				if (defsNode.length != 1)
					throw new IllegalArgumentException("Error in quota file for project " + projectId + " quotaId:" + quota.getQuotaId());
				for (Node defNode : getChildsForName(defsNode[0], "DEF")) {
					// The ans_id attribute is split with ";" as separator into the cell's answer
					// ids.
					List<String> vals = Utils.extractValues(getAttribute(defNode, "ans_id"), ";");
					answerIds = vals.toArray(new String[0]);
					// filter, target and completed are required here: a missing attribute or a
					// non-numeric count throws and aborts the whole parse.
					filter = getAttribute(defNode, "filter").charAt(0);
					target = Integer.parseInt(getAttribute(defNode, "target"));
					completed = Integer.parseInt(getAttribute(defNode, "completed"));
					// interrupted, progress and appointment are not taken from the server
					// document.
					quotaCell = new MDQuotaCell(answerIds, filter, target, "");
					quotaCell.setCompleted(completed);
					quota.addCell(quotaCell);
				}
				list.add(quota);
			}
		} finally {
			DebugMessage.println("All time:" + (SystemClock.currentTimeMillis() - st));
		}
		return list.toArray(new MDQuota[0]);
	}

	/**
	 * Writes the quota's cells into its file, adding DEF elements for new cells and updating
	 * changed attributes of existing ones. ifCheck true forces a rebuild from an empty document
	 * followed by a write; when false, the existing file is merged and rewritten only if some
	 * attribute was added, removed or changed.
	 */
	public void updateQuota(MDQuota quota, boolean ifCheck) throws Exception {
		long startTime = SystemClock.currentTimeMillis();
		long readTime = startTime, updateTime = 0, writeTime = 0;
		String fileName = "quota_" + quota.getQuotaId() + ".xmls";
		Document doc;
		InputStream is = null;
		try {
			DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			FileContent fileContent = new FileContent(activity, projectId);
			is = fileContent.getFileInputStream(null, fileName);
			if (is == null) {
				fileName = "quota_" + quota.getQuotaId() + ".xml";
				is = fileContent.getFileInputStream(null, fileName);
			}
			DebugMessage.println("start updateQuota file:" + fileName + " exists:" + (is != null) + " title:" + quota.getTitle() + " #" + quota.getQuotaId() + " isSynchro:" + ifCheck, DebugMessage.INFO);
			// A missing file is handled like a forced rebuild, so a new file is always written in
			// that case.
			if (ifCheck || is == null) {
				doc = parser.newDocument();
				ifCheck = true;
			} else {
				DebugMessage.println("read updateQuota file:" + fileName, DebugMessage.INFO);
				if (fileName.endsWith(".xmls"))
					is = new ArchiveCryptInputStream("FILE_PASSWORD_PLACEHOLDER", is);
				doc = parser.parse(new InputSource(is));
			}
			// readTime starts as the start timestamp, so this turns it into the elapsed read time,
			// e.g. started at 1000 and reached at 1040 gives 40.
			readTime = SystemClock.currentTimeMillis() - readTime;
			updateTime = SystemClock.currentTimeMillis();
			Node quotaNode = doc.getFirstChild(), defNode;
			Node[] defsNode = null;
			// A fresh document has no root, so a QUOTA element carrying the quota id is created;
			// defsNode stays null, and every cell is then added as a new DEF.
			if (quotaNode == null) {
				if (isTest)
					DebugMessage.println("Add QUOTA NODE");
				quotaNode = doc.createElement("QUOTA");
				setAttribute(quotaNode, "id", quota.getQuotaId());
				doc.appendChild(quotaNode);
				ifCheck = true;
			} else
				defsNode = getChildsForName(quotaNode, "DEF");
			Boolean showQuota = quota.getShowQuota();
			// The |= keeps ifCheck true once any step reports a change; a null show_quota or
			// filtered value removes that attribute.
			ifCheck |= updateAttributeValue(quotaNode, "show_quota", showQuota == null ? null : String.valueOf(showQuota));
			ifCheck |= updateAttributeValue(quotaNode, "filtered", quota.getFiltered() == null ? null : String.valueOf(quota.getFiltered()));
			if (isTest)
				DebugMessage.println("CellNodes:" + (defsNode == null ? null : defsNode.length));
			MDQuotaCell quotaCell;
			for (int i = 0; i < quota.getCellsCount(); i++) {
				quotaCell = quota.getCell(i);
				if (isTest)
					DebugMessage.println("quota:" + quotaCell.getAnswerIdsAsStr() + ",filter:" + quotaCell.getFilter() + ",t:" + quotaCell.getTarget() + ",c:" + quotaCell.getCompleted() + ",i:" + quotaCell.getInterrupted() + ",p:" + quotaCell.getProgress() + ",a:" + quotaCell.getAppointment());
				// Cells are matched to existing DEF elements by their exact answer id string.
				defNode = defsNode == null ? null : getCellNode(defsNode, quotaCell.getAnswerIdsAsStr());
				if (defNode == null) {
					if (isTest)
						DebugMessage.println("Add DEF NODE");
					// A new DEF element receives all seven attributes, so later merges only ever
					// need to compare values.
					defNode = doc.createElement("DEF");
					setAttribute(defNode, "ans_id", quotaCell.getAnswerIdsAsStr());
					setAttribute(defNode, "filter", String.valueOf(quotaCell.getFilter()));
					setAttribute(defNode, "target", String.valueOf(quotaCell.getTarget()));
					setAttribute(defNode, "completed", String.valueOf(quotaCell.getCompleted()));
					setAttribute(defNode, "interrupted", String.valueOf(quotaCell.getInterrupted()));
					setAttribute(defNode, "progress", String.valueOf(quotaCell.getProgress()));
					setAttribute(defNode, "appointment", String.valueOf(quotaCell.getAppointment()));
					quotaNode.appendChild(defNode);
					ifCheck = true;
				} else {
					// Every comparison runs, so all changed attributes are updated, not just the
					// first one found.
					boolean ifChanged = false;
					ifChanged |= updateAttributeValue(defNode, "filter", String.valueOf(quotaCell.getFilter()));
					ifChanged |= updateAttributeValue(defNode, "target", String.valueOf(quotaCell.getTarget()));
					ifChanged |= updateAttributeValue(defNode, "completed", String.valueOf(quotaCell.getCompleted()));
					ifChanged |= updateAttributeValue(defNode, "interrupted", String.valueOf(quotaCell.getInterrupted()));
					ifChanged |= updateAttributeValue(defNode, "progress", String.valueOf(quotaCell.getProgress()));
					ifChanged |= updateAttributeValue(defNode, "appointment", String.valueOf(quotaCell.getAppointment()));
					if (isTest && ifChanged)
						DebugMessage.println("quotaId:" + quota.getQuotaId() + "; ans:" + quotaCell.getAnswerIdsAsStr());
					ifCheck |= ifChanged;
				}
			}
			updateTime = SystemClock.currentTimeMillis() - updateTime;
			OutputStream os = null;
			// When no attribute changed, nothing is written and the file stays untouched.
			if (ifCheck) {
				writeTime = SystemClock.currentTimeMillis();
				// Output is always encrypted under the .xmls name, even for a quota read from a
				// plain .xml file; since reads try .xmls first, the new file is the one read next
				// time.
				if (!fileName.endsWith(".xmls"))
					fileName = "quota_" + quota.getQuotaId() + ".xmls";
				DebugMessage.println("write updateQuota file:" + fileName, DebugMessage.INFO);
				try {
					os = fileContent.getFileOutputStream(null, fileName);
					if (fileName.endsWith(".xmls"))
						os = new ArchiveCryptOutputStream("FILE_PASSWORD_PLACEHOLDER", os);
					write(doc, os);
				} finally {
					if (os != null)
						try {
							os.close();
						} catch (Exception ex) {
						}
				}
				writeTime = SystemClock.currentTimeMillis() - writeTime;
			}
			DebugMessage.println("end updateQuota file:" + fileName, DebugMessage.INFO);
		} catch (Exception ex) {
			if (activity instanceof CadasActivity)
				Utils.writeFileToLog((CadasActivity) activity, projectId, null, fileName);
			else
				DebugMessage.println(ex);
			throw ex;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ex) {
				}
			if (isTest)
				DebugMessage.println("All time:" + (SystemClock.currentTimeMillis() - startTime) + ",read:" + readTime + ",update:" + updateTime + ",write:" + writeTime);
		}
	}

	/**
	 * Linear search returning the first DEF whose ans_id equals answerIds, or null; with duplicate
	 * ans_id values only the first is ever read or updated.
	 */
	private Node getCellNode(Node[] defsNode, String answerIds) {
		for (Node defNode : defsNode) {
			if (answerIds.equals(getAttribute(defNode, "ans_id")))
				return defNode;
		}
		return null;
	}

	/**
	 * Syncs one attribute to value and reports whether the node changed: an existing target of "5"
	 * with value "7" is overwritten and returns true, an existing attribute with value null is
	 * removed and returns true, and an equal value, or an absent attribute with value null,
	 * returns false.
	 */
	private boolean updateAttributeValue(Node node, String attributeName, String value) {
		Node namedNode = node.getAttributes().getNamedItem(attributeName);
		if (namedNode != null) {
			String s = namedNode.getNodeValue();
			if (value == null) {
				node.getAttributes().removeNamedItem(attributeName);
				DebugMessage.println("Quota atrribute removed " + attributeName + ":" + s + " -> " + value);
				return true;
			} else if (!value.equals(s)) {
				namedNode.setNodeValue(value);
				DebugMessage.println("Quota atrribute changed " + attributeName + ":" + s + " -> " + value);
				return true;
			}
		} else if (value != null) {
			setAttribute(node, attributeName, value);
			DebugMessage.println("Quota atrribute added " + attributeName + ":" + value);
			return true;
		}
		return false;
	}

	/**
	 * Downloads the project's quota document and returns it, or null when the server reports that
	 * no quota is defined. Requires the activity to be a CadasActivity for server, credentials and
	 * connection type, and checks for cancellation before connecting, after connecting and after
	 * each chunk read.
	 */
	public Document synchroQuota(Synchro synchro) throws RemoteConnectException, SynchroCancelException, Exception {

		if (synchro.sl.isCancel())
			throw new SynchroCancelException();
		String ui = Utils.genUID(activity);
		synchro.sl.setStatus(activity.getString(R.string.synchro_loadingQuota) + "...", ui);
		HttpURLConnection connection = null;
		InputStream is = null;
		InputStream ia = null;
		ByteArrayOutputStream boa = null;
		Document doc = null;
		try {
			if (!(activity instanceof CadasActivity))
				throw new IllegalArgumentException("CadasActivity expected");
			CadasActivity ca = (CadasActivity) activity;
			// the logged address leaves out the authentication part
			String baseUrl = "http" + (ca.isSecureConn() ? "s" : "") + "://" + ca.getServer() + "/mobi/synchro_quota.xml?projectId=" + projectId;
			// The random nc value makes each request URL distinct.
			URL url = new URL(baseUrl + "&" + EncryptAuth.urlEncodedAuth(ca.getUsername(), ca.getPassword()) + "&nc=" + Math.random());
			DebugMessage.println("url:" + baseUrl);
			connection = synchro.prepareAndConnect(url);
			if (synchro.sl.isCancel())
				throw new SynchroCancelException();

			// The response is read in 1 KB chunks into memory, reporting progress after each one;
			// getContentLength returns -1 when the server sends no length.
			boa = new ByteArrayOutputStream();
			is = connection.getInputStream();
			int contentLength = connection.getContentLength();
			byte[] buffer = new byte[1024];
			int len = 0, total = 0;
			while ((len = is.read(buffer)) > 0) {
				if (synchro.sl.isCancel())
					throw new SynchroCancelException();
				boa.write(buffer, 0, len);
				total += len;
				synchro.sl.incUploadSize(len);
				synchro.sl.setDownloadProgress(total, contentLength);
			}

			ia = new ByteArrayInputStream(boa.toByteArray());
			doc = synchro.parseResponse(ia, "synchro_quota.xml");
			// A lone html root whose text contains either of the two "not defined" phrases counts
			// as no quota: the step is reported as successful and null is returned.
			if (doc.getChildNodes().getLength() == 1
					&& doc.getFirstChild().getNodeName().equalsIgnoreCase("html")
					&& (doc.getFirstChild().getTextContent().indexOf("Quota not defined") != -1
					|| doc.getFirstChild().getTextContent().indexOf("Kwoty nie zostały zdefiniowane") != -1)) {
				synchro.sl.setProgressFinished();
				synchro.sl.addResult(activity.getString(R.string.synchro_loadingQuota), ui, false);
				doc = null;
			} else {
				// Otherwise an error element in the response becomes a ClientMessageException,
				// using its message when present and its code otherwise; NoQuotaDefException is
				// the exception, handled like the html case above.
				XmlException xmlException = synchro.getXmlException(doc);
				if (xmlException != null) {
					DebugMessage.println(xmlException.code + ":" + xmlException.message);
					if (xmlException.code.equalsIgnoreCase("NoQuotaDefException")) {
						synchro.sl.setProgressFinished();
						synchro.sl.addResult(activity.getString(R.string.synchro_loadingQuota), ui, false);
						doc = null;
					} else if (xmlException.message != null)
						throw new ClientMessageException(xmlException.message);
					else
						throw new ClientMessageException(xmlException.code);
				} else {
					synchro.sl.setProgressFinished();
					synchro.sl.addResult(activity.getString(R.string.synchro_loadingQuota), ui, false);
				}
			}
		} catch (Exception ex) {
			// Any failure, including the ClientMessageException thrown above, is reported as a
			// failed step before being rethrown.
			synchro.sl.addResult(activity.getString(R.string.synchro_loadingQuota), ui, true);
			throw ex;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ex) {
				}
			if (boa != null)
				try {
					boa.close();
				} catch (IOException ex) {
				}
			if (ia != null)
				try {
					ia.close();
				} catch (IOException ex) {
				}
			if (connection != null)
				connection.disconnect();
		}
		return doc;
	}

	/**
	 * Parses the downloaded document and calls updateQuota with ifCheck true for each quota
	 * listed, so every such file is rebuilt from the server's cells; progress runs from 0 of n up
	 * to n of n.
	 */
	public void updatingQuota(SynchroListener listener, Document xmldoc) throws Exception {
		String ui = Utils.genUID(activity);
		listener.setSmallStatus(activity.getString(R.string.synchro_updateQuota) + "...", ui);
		try {
			MDQuota[] quotas = parseQuotas(xmldoc);
			int qs = quotas.length;
			for (int qi = 0; qi < qs; qi++) {
				listener.setProgress(qi, qs);
				updateQuota(quotas[qi], true);
			}
			listener.setProgress(qs, qs);
			listener.addResult(activity.getString(R.string.synchro_updateQuota), ui, false);
		} catch (Exception ex) {
			listener.addResult(activity.getString(R.string.synchro_updateQuota), ui, true);
			DebugMessage.println(ex);
			throw ex;
		}
	}
}
