// Stand-in for the ksoap2 library's SoapEnvelope: the SOAP version constant and the request and reply bodies.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public Object bodyOut;
	public Object bodyIn;

	/**
	 * version is ignored here; HttpTransportSE always writes a SOAP 1.1 envelope.
	 */
	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
