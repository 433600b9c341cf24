/*
 * Background SOAP call that reports one escalation for a cab and a device to the server named by
 * the weburl string resource. The three values are fixed in the constructor and sent as strings.
 * The execute arguments and the response are ignored, and doInBackground always returns null.
 */
package smart.webservices;

import android.content.Context;
import android.os.AsyncTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import smart.busprovider.R;

//Asyntask sending one escalation to AddEscalation, without a dialog; failures are ignored.
class AddEscalationTask extends AsyncTask<String, Void, String> {
    Context context;
    int cabId;
    long deviceId;
    short escalationType;

    public AddEscalationTask(Context ctx, int cabId, long deviceId, short escalationType) {
        this.context = ctx;
        this.cabId = cabId;
        this.deviceId = deviceId;
        this.escalationType = escalationType;
    }

    protected String doInBackground(String... strings) {
        try {
            // The namespace and SOAPAction follow the .NET service contract, and dotNet = true
            // makes ksoap2 format the request the way such a service expects.
            SoapObject request = new SoapObject("http://tempuri.org/", "AddEscalation");
            request.addProperty("cabID_", Integer.toString(cabId));
            request.addProperty("deviceID_", Long.toString(deviceId));
            request.addProperty("escalationType_", Short.toString(escalationType));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            // The second argument is the ksoap2 timeout in milliseconds.
            HttpTransportSE transport = new HttpTransportSE(context.getString(R.string.weburl), 9000);
            transport.call("http://tempuri.org/IDrivers/AddEscalation", envelope);
        } catch (Exception e) {
        }
        return null;
    }
}
