// Stand-in for the ksoap2 library's SoapObject: a named request element with ordered properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final List<String> names = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	// Appends this object as the Body element that HttpTransportSE sends.
	public void write(StringBuilder sb) {
		sb.append('<').append(name).append(" xmlns=\"").append(escape(namespace)).append("\" id=\"o0\" c:root=\"1\">");
		for (int i = 0; i < names.size(); i++) {
			Object value = values.get(i);
			sb.append('<').append(names.get(i));
			if (value == null) {
				sb.append(" i:null=\"true\" />");
				continue;
			}
			// Only String and Integer values get an i:type here; others go untyped as toString(),
			// where the library types more kinds of value.
			if (value instanceof String)
				sb.append(" i:type=\"d:string\"");
			else if (value instanceof Integer)
				sb.append(" i:type=\"d:int\"");
			sb.append('>').append(escape(value.toString())).append("</").append(names.get(i)).append('>');
		}
		sb.append("</").append(name).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
