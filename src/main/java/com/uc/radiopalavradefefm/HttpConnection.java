/*
 * Fetches a web address and parses the returned text as an XML DOM document, from which getValue
 * reads an element's text by tag name. getSetDataWeb's output is meant as getDomElement's input.
 * Both static methods catch every Exception, so a failed chain ends in a null document rather than
 * a thrown error.
 */
package com.uc.radiopalavradefefm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HttpConnection {

	// Devolve o corpo da resposta; em caso de falha devolve "", que getDomElement transforma em null.
	public static String getSetDataWeb(String url, String data) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second connect and read limits bound how long an unreachable or silent server
			// blocks the caller.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// With null or empty data the request stays a GET. Turning on output before
			// getOutputStream makes HttpURLConnection send a POST carrying the UTF-8 bytes.
			if (data != null && data.length() > 0) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the body in 4 KiB chunks until read returns -1. The body is decoded as UTF-8
			// whatever charset the server declares.
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			con.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	public String getValue(Element e, String tag) {
		NodeList n = e.getElementsByTagName(tag);
		// An element with no such tag gives "" rather than null.
		if (n.getLength() == 0) {
			return "";
		}
		// getElementsByTagName searches all descendants in document order, and only the first
		// match counts.
		Node node = n.item(0);
		return node.getTextContent();
	}
}
