/*
 * Carries the current alert's id, statuses, time and its SMS, GCM and list delivery flags in
 * static fields. Each constructor therefore updates one shared record rather than a separate
 * object, and the getters read whatever was written last.
 */
package smart.models;

public class CheckMessage {
	public static String alertid,alert_status,tkt_status,alerttime;
	public static int alert_bySms,alert_byGcm,alert_bylist;
	
	public CheckMessage(String alerttime) {
	 CheckMessage.alerttime=alerttime;
		
	}
	/**
	 * The parameter order is id, status, then the GCM, SMS and list flags. The next constructor
	 * takes the flags first and the id last, so mixing the two up swaps the values silently.
	 */
	public CheckMessage(String alertid,String alert_status,int alert_byGcm,int alert_bySms,int alert_bylist) {
		CheckMessage.alertid=alertid;
		CheckMessage.alert_status=alert_status;
		CheckMessage.alert_bySms=alert_bySms;
		CheckMessage.alert_byGcm=alert_byGcm;
		CheckMessage.alert_bylist=alert_bylist;
	}
	
	public CheckMessage(int alert_byGcm,int alert_bySms,int alert_bylist,String alertid) {
		CheckMessage.alert_bySms=alert_bySms;
		CheckMessage.alert_byGcm=alert_byGcm;
		CheckMessage.alert_bylist=alert_bylist;
		CheckMessage.alertid=alertid;
	}

	/**
	 * The option argument is stored as tkt_status.
	 */
	public CheckMessage(String alertid,String option,String alert_status,int alert_byGcm,int alert_bySms,int alert_bylist) {
		CheckMessage.alert_bySms=alert_bySms;
		CheckMessage.alert_byGcm=alert_byGcm;
		CheckMessage.alertid=alertid;
		CheckMessage.tkt_status=option;
		CheckMessage.alert_status=alert_status;
		CheckMessage.alert_bylist=alert_bylist;
	}
	
	/**
	 * Only the id and status change, and the flags keep their earlier values. For example, new
	 * CheckMessage("7","sent",1,0,0) followed by new CheckMessage("9","read") leaves alertid as
	 * "9" with alert_byGcm still 1.
	 */
	public CheckMessage(String alertid,String alert_status) {
	CheckMessage.alertid=alertid;
	CheckMessage.alert_status=alert_status;
	}
	
	public CheckMessage() {
	}

	public static String getAlerttime() {
		return alerttime;
	}

	public static void setAlerttime(String alerttime) {
		CheckMessage.alerttime = alerttime;
	}

	public static int getAlert_bylist() {
		return alert_bylist;
	}

	public static void setAlert_bylist(int alert_bylist) {
		CheckMessage.alert_bylist = alert_bylist;
	}

	public static int getAlert_byGcm() {
		return alert_byGcm;
	}

	public static void setAlert_byGcm(int alert_byGcm) {
		CheckMessage.alert_byGcm = alert_byGcm;
	}

	public static int getAlert_bySms() {
		return alert_bySms;
	}

	public static void setAlert_bySms(int alert_bySms) {
		CheckMessage.alert_bySms = alert_bySms;
	}

	public static String getAlertid() {
		return alertid;
	}

	public static void setAlertid(String alertid) {
		CheckMessage.alertid = alertid;
	}

	public static String getAlert_status() {
		return alert_status;
	}

	public static void setAlert_status(String alert_status) {
		CheckMessage.alert_status = alert_status;
	}

	public static String getTkt_status() {
		return tkt_status;
	}

	public static void setTkt_status(String tkt_status) {
		CheckMessage.tkt_status = tkt_status;
	}
}
