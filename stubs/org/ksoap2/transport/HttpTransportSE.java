// Stand-in for the ksoap2 library's HttpTransportSE: posts the SOAP 1.1 envelope over HttpURLConnection and reads the reply.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		StringBuilder sb = new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:v=\"" + ENV + "\"><v:Header/><v:Body>");
		((SoapObject) envelope.bodyOut).write(sb);
		sb.append("</v:Body></v:Envelope>");
		byte[] body = sb.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			int status = connection.getResponseCode();
			if (status != 200)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			Document doc;
			InputStream in = connection.getInputStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				doc = factory.newDocumentBuilder().parse(in);
			} catch (ParserConfigurationException e) {
				throw new IOException(e);
			} catch (SAXException e) {
				throw new XmlPullParserException(e.getMessage());
			} finally {
				in.close();
			}

			Element first = null;
			Node bodyNode = doc.getElementsByTagNameNS(ENV, "Body").item(0);
			if (bodyNode == null)
				throw new XmlPullParserException("no SOAP Body in the reply");
			for (Node n = bodyNode.getFirstChild(); n != null && first == null; n = n.getNextSibling())
				if (n instanceof Element)
					first = (Element) n;
			// A fault throws IOException here, where the library stores it and getResponse throws
			// a SoapFault.
			if (first != null && "Fault".equals(first.getLocalName()))
				throw new IOException("SOAP fault: " + first.getTextContent());

			List<Object> results = new ArrayList<Object>();
			if (first != null) {
				NodeList children = first.getChildNodes();
				for (int i = 0; i < children.getLength(); i++)
					if (children.item(i) instanceof Element)
						results.add(children.item(i).getTextContent());
			}
			// Replies are text only here: one child gives its String, several a List of Strings,
			// none null, where the library gives SoapPrimitive or SoapObject values. Example: a
			// result element with one child holding 42 gives "42".
			envelope.bodyIn = results.isEmpty() ? null : results.size() == 1 ? results.get(0) : results;
		} finally {
			connection.disconnect();
		}
	}
}
