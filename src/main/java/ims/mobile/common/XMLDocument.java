/*
 * Wraps one DOM Document and adds reading, serializing, XPath queries, attribute and text access.
 * The no-argument constructor builds a namespace-aware, non-validating parser with external
 * entities disabled, then starts with an empty document. read replaces that document with a parsed
 * one. The builder exists only when that constructor was used, so read and newDocument need it.
 * Printing may strip whitespace-only text nodes from the live tree before indented output, so
 * serializing changes the document it prints.
 */
package ims.mobile.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLDocument {
	private Document document = null;
	private DocumentBuilder db = null;
	private String baseURI = "";
	private boolean nicePrint = true;
	private boolean removeWhiteSpaces = true;
	
	public XMLDocument() {
		super();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		// do not resolve external entities
		try {
			// A parser that rejects these features only logs the error and continues building.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			DebugMessage.println(e);
		}
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// If the builder cannot be created, db stays null and the following newDocument call
			// fails.
			e.printStackTrace();
		}
		newDocument();
	}
	
	public XMLDocument(Document d) {
		document = d;
		// No builder is kept, so read and newDocument are not usable on an instance made this way.
		db = null;
	}
	
	public void close() {
		Node n = document.getFirstChild();
		if(n != null) {
			// Removes the root element only; other top-level children such as comments remain
			// until document is released.
			document.removeChild(n);
		}
		document = null;
		db = null;
	}

	public boolean isRemoveWhiteSpaces() {
		return removeWhiteSpaces;
	}

	public void setRemoveWhiteSpaces(boolean removeWhiteSpaces) {
		this.removeWhiteSpaces = removeWhiteSpaces;
	}

	public boolean isNicePrint() {
		return nicePrint;
	}

	public void setNicePrint(boolean niceprint) {
		this.nicePrint = niceprint;
	}

	public void printDoc(Node n, PrintStream out) {
		try {
			Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
			if(isRemoveWhiteSpaces()) {
				// This strips nodes from the real tree, not a copy.
				removeWhitespaces(n);
			}
			if(isNicePrint()) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// Indent amount is set through a transformer-specific property key;
				// OutputKeys.INDENT alone does not fix the width.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			transformer.transform(new DOMSource(n),
				new StreamResult(new OutputStreamWriter(out)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAttribute(Node n, String attrName, String attrValue) {
		Attr attr = n.getOwnerDocument().createAttribute(attrName);
		attr.setValue(attrValue);
		// setNamedItem replaces any existing attribute with the same name.
		n.getAttributes().setNamedItem(attr);
	}
	
	public String getAttribute(Node n, String attrName) {
		String result = null;
		// Nodes without attributes, such as text nodes, give null just like a missing attribute.
		if(n.getAttributes()!=null && n.getAttributes().getNamedItem(attrName)!=null) {
			result = n.getAttributes().getNamedItem(attrName).getNodeValue();
		}
		return result;
	}
	
	public NodeList queryXPath(Node n, String xpath) {
        XPath xpathObj = XPathFactory.newInstance().newXPath();
		try {
			return (NodeList)xpathObj.evaluate(xpath, n, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			DebugMessage.println(e);
		}
		// An invalid expression is logged and yields null rather than an empty list.
		return null;
	}

	public NodeList queryXPath(String xpath) {
		return queryXPath(document, xpath);
	}
	
	public Node[] getChildsForName(Node node, String childName) {
		ArrayList<Node> result = new ArrayList<Node>();
		NodeList nl = node.getChildNodes();
		for(int i=0; i<nl.getLength(); i++) {
			// Only direct children are matched, by full node name and ignoring case.
			if(nl.item(i).getNodeName().equalsIgnoreCase(childName)) {
				result.add(nl.item(i));
			}
		}
		return result.toArray(new Node[0]);
	}
	
	public int getNodeValue(Node item, String string, int def) {
		Node valueNode = item.getAttributes().getNamedItem(string);
		if (valueNode==null) return def;
		// def is used only when the attribute is missing; a non-integer value throws
		// NumberFormatException.
		return Integer.parseInt(valueNode.getNodeValue());
	}	

	protected void newDocument() {
		document = db.newDocument();
	}
	
	public String toString() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		printDoc(document, ps);
		return baos.toString();
	}
	
	public Document getDocument() {
		return document;
	}
	
	public void write(Document doc, OutputStream os) {
		long start = System.currentTimeMillis();
		try {
			printDoc(doc, new PrintStream(os));
		} finally {
			long time = System.currentTimeMillis() - start;
			// Serializations over one second are logged as warnings, others as plain messages.
			if(time > 1000) {
				DebugMessage.println("Save quota takes to long " + time + " ms", DebugMessage.WARNING);
			} else {
				DebugMessage.println("Save quota takes " + time + " ms", DebugMessage.MESSAGE);
			}
		}
	}
	
	public void write(OutputStream os) {
		write(document, os);
	}
	
	public void read(InputStream is) throws SAXException, IOException {
		// Relative references in the parsed document resolve against baseURI, which defaults to
		// "".
		document = db.parse(is, baseURI);
	}

	public void setText(Node node, String text) {
		if(text == null) {
			throw new NullPointerException();
		}
		// An existing text or CDATA first child is overwritten in place. Any other first child, or
		// none, gets a new CDATA section appended after the existing children.
		if (node.getFirstChild()==null) {
			node.appendChild(getDocument().createCDATASection(text));
		} else 
		if (node.getFirstChild().getNodeType()==Node.TEXT_NODE) {
			node.getFirstChild().setNodeValue(text);
		} else 
		if (node.getFirstChild().getNodeType()==Node.CDATA_SECTION_NODE) {
			node.getFirstChild().setNodeValue(text);
		} else {
			node.appendChild(getDocument().createCDATASection(text));
		}  
	}
	
	public String getText(Node node) {
		String result = new String();
		NodeList nl = node.getChildNodes();
		if (nl != null) {
			for(int i=0; i<nl.getLength(); i++) {
				if (nl.item(i).getNodeType()==Node.TEXT_NODE) {
					// Text and CDATA children are each trimmed and concatenated: " a " and "b"
					// give "ab". Child elements are skipped.
					result = result + nl.item(i).getNodeValue().trim();
				} else
				if (nl.item(i).getNodeType()==Node.CDATA_SECTION_NODE) {
					result = result + nl.item(i).getNodeValue().trim();
				}
			}
		} else {
			DebugMessage.println("node has no kids", DebugMessage.MESSAGE);
		}
		return result;
	}
	
	public String queryText(Node node, String xpath) {
        XPath xpathObj = XPathFactory.newInstance().newXPath();
		try {
			// A path that matches nothing yields "" from the XPath string conversion; null comes
			// back only for an invalid expression.
			return (String)xpathObj.evaluate(xpath, node, XPathConstants.STRING);
		} catch (XPathExpressionException e) {
			DebugMessage.println(e);
		}
		return null;
	}	
	
	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}
	
	public void removeWhitespaces(Node node) {
		if(node != null) {
			// if this element has any child nodes, they could include whitespace
			NodeList children = node.getChildNodes();
			if(children != null && children.getLength() > 0) {
				// keep track of which Nodes to remove, instead of removing them
				// immediately and then having to worry about shifting pointers
				ArrayList<Node> toRemove = new ArrayList<Node>();
				
				for(int i = 0; i < children.getLength(); ++i) {
					Node thisChild = children.item(i);
					if(thisChild.getNodeType() == Node.TEXT_NODE) {
						// Only plain text nodes are tested, so CDATA sections are kept even when
						// blank.
						if(thisChild.getNodeValue() == null || "".equals(thisChild.getNodeValue().trim())) {
							toRemove.add(thisChild);
						}
					} else {
						// recurse into non-text children
						removeWhitespaces(thisChild);
					}
				}

				for(Node n : toRemove) {
					node.removeChild(n);
				}
			}
		}
	}
}
