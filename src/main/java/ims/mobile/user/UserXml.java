/*
 * Loads the current user's details once from the projects.xml file and keeps them in a static
 * cache for later calls. getUser decides whether a user applies at all, then calls readUser only
 * while the cache is empty. readUser parses the file with DOM and XPath and stores the result in
 * the shared field only after every value is read.
 */
package ims.mobile.user;

import ims.mobile.common.DebugMessage;
import ims.mobile.files.FileContent;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UserXml {
	/**
	 * Shared by all callers. It stays null until a read succeeds, so a failed read is retried on
	 * the next getUser call.
	 */
	private static UserInfo user;
	
	
	public static UserInfo getUser(CadasActivity activity){	
		// A ProjectActivity not in CAPI mode gets null even when a user is already cached; any
		// other activity goes on to the cache.
		if(activity instanceof ProjectActivity && ((ProjectActivity)activity).isCadasCapiMode()==false){
			return null; 			
		}
	
		if(user==null){		
			readUser(activity);
		}
		return user;
	}
	
	private static void readUser(CadasActivity activity){
		InputStream inputStream = null;
		try{
			inputStream = new FileContent(activity, null).getFileInputStream(null, "projects.xml"); 
			if(inputStream==null||inputStream==null){			
				return;
			}
							
			InputSource inputSource = new InputSource(inputStream);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(inputSource);
	
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
				
			// Only the first user element under the projects root is used. Without one, the cache
			// stays empty.
			Node userNode = (Node) xpath.evaluate("/projects/user", doc, XPathConstants.NODE);
			if (userNode == null) 
				return;
			UserInfo user = new UserInfo();
			// A missing username attribute makes getNamedItem return null and this line throw; the
			// catch below logs it and nothing is cached.
			user.username = userNode.getAttributes().getNamedItem("username").getNodeValue(); 
			// XPath string evaluation gives an empty string, not null, for an absent child
			// element, so each text field is at least empty.
			user.realname = (String) xpath.evaluate("realname", userNode, XPathConstants.STRING);
			user.firstName = (String) xpath.evaluate("firstName", userNode, XPathConstants.STRING);
			user.lastName = (String) xpath.evaluate("lastName", userNode, XPathConstants.STRING);
			user.mail = (String) xpath.evaluate("mail", userNode, XPathConstants.STRING);
			user.phone = (String) xpath.evaluate("phone", userNode, XPathConstants.STRING);
			user.mobile = (String) xpath.evaluate("mobile", userNode, XPathConstants.STRING);
			user.city = (String) xpath.evaluate("city", userNode, XPathConstants.STRING);
			user.mailCode = (String) xpath.evaluate("mailCode", userNode, XPathConstants.STRING);
			user.street = (String) xpath.evaluate("street", userNode, XPathConstants.STRING);
			user.houseNumber = (String) xpath.evaluate("houseNumber", userNode, XPathConstants.STRING);
			user.localNumber = (String) xpath.evaluate("localNumber", userNode, XPathConstants.STRING);
			user.workrange = (String) xpath.evaluate("workrange", userNode, XPathConstants.STRING);
			user.nip = (String) xpath.evaluate("nip", userNode, XPathConstants.STRING);
			user.bankaccount = (String) xpath.evaluate("bankaccount", userNode, XPathConstants.STRING);
			user.comments = (String) xpath.evaluate("comments", userNode, XPathConstants.STRING);
			
			DebugMessage.println("read user:" + user);
			// Assigned last, so callers never see a partly filled UserInfo.
			UserXml.user = user;
				
		}catch (Exception e){
			DebugMessage.println(e);
		}finally{
			// Runs on every path, including the early returns, so the stream is always closed once
			// opened.
			if(inputStream!=null){
				try {inputStream.close();} catch (IOException e) {}
			}
		}
	}
}
