/*
 * Gathers small helpers used across the screens: a one-button message dialog, two offline queues
 * kept in shared preferences, and an append-only error log in the app's files directory. The
 * queues only grow here, since each call adds onto the stored string, so whatever reads them must
 * also take and clear them. The error log writes through the static ServiceProviderApp.appContext,
 * so it works only after the Application's onCreate has run.
 */
package smart.busprovider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AlertDialogBoxShown {

	/**
	 * The last argument is never read, and the OK button has a null listener, so pressing it only
	 * dismisses the dialog.
	 */
	public void messageBoxShown(String title, String message, Context context, String unused) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	// One <EventMain> record per call, appended to the queue that OfflineUpload sends; names and
	// values are ','-separated and paired by index (PN "" past the names).
	public void createxmlonInternetconnectionLoss(String clickEvent, String webMethodtobeUsed, String params,
			String paramValue, String employeeId, Context context) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element rootElement = document.createElement("EventMain");
			document.appendChild(rootElement);
			Element subrootElement = document.createElement("Event");
			rootElement.appendChild(subrootElement);
			Element buttonClickElement = document.createElement("EN");
			subrootElement.appendChild(buttonClickElement);
			buttonClickElement.setAttribute("ENV", clickEvent);
			Element methodNameElement = document.createElement("MD");
			subrootElement.appendChild(methodNameElement);
			methodNameElement.setAttribute("MDN", webMethodtobeUsed);
			Element userTobePicked = document.createElement("UP");
			subrootElement.appendChild(userTobePicked);
			userTobePicked.setAttribute("UPN", employeeId);
			// An empty value string writes no PRM elements, so the record carries only EN, MD and
			// UP, and params is not split at all.
			if (!paramValue.equals("")) {
				String[] paramSplitStrings = params.split(",");
				// The -1 limit keeps trailing empty values, so "a,," gives three PRM elements. The
				// loop runs over the values, not the names: with params "x,y" and values "1,2,3"
				// the third PRM gets PN "".
				String[] paramValueSplitStrings = paramValue.split(",", -1);
				for (int i = 0; i < paramValueSplitStrings.length; i++) {
					Element paramOfwebmethodElement = document.createElement("PRM");
					subrootElement.appendChild(paramOfwebmethodElement);
					paramOfwebmethodElement.setAttribute("PN", i < paramSplitStrings.length ? paramSplitStrings[i] : "");
					paramOfwebmethodElement.setAttribute("ENV", paramValueSplitStrings[i]);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Only the root element is transformed and the declaration is kept, so each appended
			// record starts with its own XML declaration. The stored string is therefore a run of
			// whole documents, not one document.
			transformer.transform(new DOMSource(document.getDocumentElement()), new StreamResult(output));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// commit() writes synchronously, so the grown queue is on disk when this method
			// returns.
			prefs.edit().putString("xmlinsharedPreference",
					prefs.getString("xmlinsharedPreference", "") + output.toString("UTF-8")).commit();
		} catch (Exception e) {
			// On any failure the record is dropped, nothing is stored and the caller is not told.
			e.printStackTrace();
		}
	}

	public void createxmltosendlocationoffline(String csvLine, Context context) {
		// Each call adds one newline-terminated line to the separate "offlineloc" file, so the
		// lines stay separable however many build up.
		SharedPreferences prefs = context.getSharedPreferences("offlineloc", Context.MODE_PRIVATE);
		prefs.edit().putString("offlinelocdata", prefs.getString("offlinelocdata", "") + csvLine + "\n").commit();
	}

	public void WriteLogFile(Exception ex) {
		// Before the Application's onCreate has set appContext, the exception is not logged at
		// all.
		if (ServiceProviderApp.appContext == null)
			return;
		try {
			// The true flag opens the file for appending, so errorlog.txt grows with every logged
			// stack trace and is never truncated here.
			PrintWriter out = new PrintWriter(new FileWriter(new File(ServiceProviderApp.appContext.getFilesDir(), "errorlog.txt"), true));
			ex.printStackTrace(out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
