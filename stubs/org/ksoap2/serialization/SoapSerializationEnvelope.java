// Stand-in for the ksoap2 library's SoapSerializationEnvelope: gives the reply that HttpTransportSE stored.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * Never read here; properties always land in the request's namespace through its xmlns.
	 */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public Object getResponse() {
		return bodyIn;
	}
}
