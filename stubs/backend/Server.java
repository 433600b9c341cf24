// Replacement of the app's SOAP back end (PROTOCOL.md): one HTTP server on port 80 answering every host in stubs/hosts.
package backend;

import backend.State.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class Server implements HttpHandler {
    public static final String SEED = "stubs/backend/seed.xml";
    public static final String DI = "http://upload.bustracker.example/p/";
    static final String ERR = "<root><error>Error</error></root>";

    public volatile State state;
    public File dir;
    HttpServer http;

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 80;
        start(port, read(a.length > 1 ? a[1] : SEED));
        System.out.println("Back end listening on 127.0.0.1:" + port + " (Ctrl-C ends it)");
    }

    public static Server start(int port) throws Exception {
        return start(port, read(SEED));
    }

    public static Server start(int port, String seedXml) throws Exception {
        Server s = new Server();
        s.state = new State(seedXml);
        s.dir = Files.createTempDirectory("backend").toFile();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
    }

    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    public void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "text/xml; charset=utf-8";
        byte[] out;
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = x.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            String path = x.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith("/p/")) {
                    File f = state.files.get(path.substring(3));
                    if (f == null) code = 404;
                    type = "image/jpeg";
                    out = f == null ? new byte[0] : Files.readAllBytes(f.toPath());
                } else if (path.endsWith(".aspx")) {
                    upload(path, b.toByteArray());
                    type = "text/plain";
                    out = "OK".getBytes();
                } else if (path.endsWith("/directions/xml")) {
                    out = directions(x.getRequestURI().getRawQuery()).getBytes("UTF-8");
                } else {
                    out = soap(b.toByteArray(), x.getRequestHeaders().getFirst("SOAPAction")).getBytes("UTF-8");
                }
            }
        } catch (Exception e) {
            code = 500;
            out = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></s:Fault>").getBytes("UTF-8");
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static String envelope(String body) {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    static String local(Node n) {
        String s = n.getNodeName();
        return s.substring(s.indexOf(':') + 1);
    }

    static List<Element> children(Node n) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
        return l;
    }

    static Document parse(byte[] b) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(b));
    }

    String soap(byte[] body, String action) throws Exception {
        Element call = null;
        NodeList all = parse(body).getElementsByTagName("*");
        for (int i = 0; i < all.getLength() && call == null; i++)
            if (local(all.item(i)).equals("Body") && !children(all.item(i)).isEmpty()) call = children(all.item(i)).get(0);
        String m = call != null ? local(call) : action == null ? "" : action.substring(action.lastIndexOf('/') + 1);
        Map<String, String> p = new HashMap<>();
        if (call != null)
            for (Element c : children(call)) p.put(local(c), "true".equals(c.getAttribute("i:null")) ? "" : c.getTextContent().trim());
        String r = call(m, p);
        if (r == null) throw new IOException("Unknown method " + m);
        return envelope("<" + m + "Response xmlns=\"http://tempuri.org/\"><" + m + "Result>" + esc(r) + "</" + m
                + "Result></" + m + "Response>");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String v(String tag, String val) {
        return "<" + tag + ">" + esc(val == null ? "" : val) + "</" + tag + ">";
    }

    static String root(String tag, Object val) {
        return "<root>" + v(tag, String.valueOf(val)) + "</root>";
    }

    static String res(boolean ok) {
        return root("Result", ok ? 1 : 0);
    }

    static String now(String fmt) {
        return new SimpleDateFormat(fmt).format(new Date());
    }

    static Map<String, String> rec(Map<String, String> p) {
        Map<String, String> m = new TreeMap<>(p);
        m.put("time", now("MM/dd/yyyy HH:mm:ss"));
        return m;
    }

    static String code() {
        return String.valueOf(1000 + new Random().nextInt(9000));
    }

    /** Answers one method from the state; null for an unknown method. */
    String call(String m, Map<String, String> p) throws Exception {
        State s = state;
        Roster r = s.roster(g(p, "OID_"), g(p, "RID_"));
        switch (m) {
            case "AddUserDevice": {
                if (g(p, "deviceNo_").isEmpty()) return ERR;
                Device d = s.device(p.get("deviceNo_"));
                d.mobile = g(p, "mobileNo_");
                if (!g(p, "GCM_").isEmpty()) d.gcm = p.get("GCM_");
                return root("Result", d.id);
            }
            case "AddCabDriverInitial": {
                String mob = g(p, "DM_");
                if (!mob.matches("\\d{10}")) return "<root><UID>-1</UID><Exists>0</Exists></root>";
                Driver d = s.drivers.get(mob);
                if (d == null) {
                    d = new Driver();
                    d.uid = String.valueOf(++s.nextId);
                    d.mobile = mob;
                    s.drivers.put(mob, d);
                }
                if (d.state == 0) {
                    d.code = code();
                    s.codes.put(mob, d.code);
                    System.out.println("SMS to " + mob + ": verification code " + d.code);
                }
                return "<root>" + v("UID", d.uid) + v("Exists", d.state == 0 ? "0" : d.state == 1 ? "2" : "1") + "</root>";
            }
            case "IsValidVerificationCode": {
                Driver d = s.drivers.get(g(p, "DM_"));
                boolean ok = d != null && !d.code.isEmpty() && d.code.equals(g(p, "VC_"));
                if (ok && d.state == 0) d.state = 1;
                return root("IsValid", ok ? 1 : 0);
            }
            case "UpdateCabDriverDetails": {
                Driver d = s.driverByUid(g(p, "UID_"));
                if (d == null || d.state < 1 || !d.mobile.equals(g(p, "DM_"))) return res(false);
                d.name = g(p, "UN_");
                d.password = g(p, "PWD_");
                d.language = g(p, "language_");
                d.state = 2;
                return res(true);
            }
            case "DriverLogin": {
                Driver d = s.drivers.get(g(p, "userName_"));
                if (d == null || d.state < 2) return login("0", "-", "0", "-", "-");
                if (!d.password.equals(g(p, "password_"))) return login("0", "-", "Invalid password", "-", "-");
                close(s.logins, d.uid, p.get("latitude_"), p.get("longitude_"));
                Session x = new Session();
                x.uid = d.uid;
                x.device = g(p, "deviceNo");
                x.lat = g(p, "latitude_");
                x.lng = g(p, "longitude_");
                s.logins.add(x);
                return login(d.uid, dash(d.name), "1", dash(d.language), DI + d.mobile + ".JPG");
            }
            case "DriverForgetPassword": {
                Driver d = s.drivers.get(g(p, "mobileNo_"));
                if (d == null || d.state < 2) return res(false);
                s.outbox.add(new String[] {d.mobile, d.password});
                System.out.println("SMS to " + d.mobile + ": password " + d.password);
                return res(true);
            }
            case "DriverLogout": {
                Driver d = s.driverByUid(g(p, "UID_"));
                if (d != null) close(s.logins, d.uid, p.get("lat_"), p.get("lng_"));
                return root("DriverLogout", d == null ? 0 : 1);
            }
            case "UpdateGCMByDeviceID":
                s.device(g(p, "deviceID_")).gcm = g(p, "gcm_");
                return res(true);
            case "DriverDuty": {
                Driver d = s.driverByUid(g(p, "driverID_"));
                if (d == null) return ERR;
                duty(d, p.get("deviceID_"), p.get("vehicleNo_"), p.get("dutyStatus_"), p.get("lat_"), p.get("lng_"));
                return root("DriverDuty", 1);
            }
            case "DriverDutyTime": {
                Driver d = s.driverByUid(g(p, "UID_"));
                if (d == null) return ERR;
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                long t = 0, now = new Date().getTime();
                for (Session x : s.duties)
                    if (x.uid.equals(d.uid)) t += Math.max(0, (x.end == 0 ? now : x.end) - Math.max(x.start, c.getTimeInMillis()));
                return root("DriverDutyTime", String.format("%02d:%02d", t / 3600000, t / 60000 % 60));
            }
            case "OnDriverDuty": {
                Driver d = driverOf(g(p, "deviceID_"));
                if (d != null) duty(d, p.get("deviceID_"), p.get("vehicleNo_"), "1", p.get("latitude_"), p.get("longitude_"));
                return root("AddUserDevice", d == null ? 0 : 1);
            }
            case "UpdateDriverCabNo": {
                s.device(g(p, "cabDeviceID_")).cabNo = g(p, "cabNo_");
                Driver d = s.driverByUid(g(p, "cabDeviceMobileNo_"));
                if (d == null) d = s.drivers.get(g(p, "cabDeviceMobileNo_"));
                if (d != null) d.vehicle = g(p, "cabNo_");
                return root("AddUpdateCabMaster", 1);
            }
            case "AddUpdateDriverCab": {
                Driver d = s.driverByUid(g(p, "UID_"));
                if (d != null) d.vehicle = g(p, "vNo_");
                return res(d != null);
            }
            case "Roster": {
                StringBuilder b = new StringBuilder("<Rosters>");
                for (Roster x : s.rosters) {
                    if (x.ended || !x.driver.equals(g(p, "driverMobileNo_"))) continue;
                    b.append("<Roster><Item>");
                    for (Map.Entry<String, String> e : x.f.entrySet()) b.append(v(e.getKey(), e.getValue()));
                    b.append("</Item></Roster>");
                }
                return b.append("</Rosters>").toString().replace("<Rosters></Rosters>", "<Rosters/>");
            }
            case "RosterStatus": {
                boolean ok = r != null && !("0".equals(g(p, "status_")) && "1".equals(r.f.get("RST")));
                if (ok) r.f.put("RS", g(p, "status_"));
                return root("RosterStatus", ok ? 1 : 0);
            }
            case "IsRosterRecieved":
                if (r != null) r.received = true;
                return res(r != null);
            case "RosterStartEndDetails":
                return root("RosterStartEndDetails", startEnd(r, p) ? 1 : 0);
            case "RosterStartEndDetails_BLE":
                return res(startEnd(r, p));
            case "ShuttleRosterEnd_BLE":
                p.put("status_", "0");
                p.remove("IsNoShow");
                return res(startEnd(r, p));
            case "EmpDetailsForTag":
            case "EmpDetails": {
                StringBuilder b = new StringBuilder("<root>");
                String ids = r == null ? v("RID", g(p, "RID_")) + v("SID", g(p, "SID_")) + v("OID", g(p, "OID_")) + v("Y", g(p, "year_"))
                        + v("M", g(p, "month_")) + v("D", g(p, "day_")) + v("RNo", "")
                        : v("RID", r.f.get("RID")) + v("RNo", r.f.get("RNo")) + v("SID", r.f.get("SID")) + v("OID", r.f.get("OID"))
                        + v("Y", r.f.get("Y")) + v("M", r.f.get("M")) + v("D", r.f.get("D"));
                if (r != null)
                    for (Employee e : r.emps) {
                        b.append("<EmpDetails>").append(ids);
                        for (Map.Entry<String, String> f : e.f.entrySet()) b.append(v(f.getKey(), f.getValue()));
                        b.append("</EmpDetails>");
                    }
                if (r == null || r.emps.isEmpty())
                    b.append("<EmpDetails>").append(v("RDID", "")).append(ids).append(v("DA", "-1")).append(v("EMPStatus", "1"))
                            .append(v("LC", "0")).append("</EmpDetails>");
                return b.append("</root>").toString();
            }
            case "RosterPickDrop_BLE": {
                if (r == null || !"1".equals(r.f.get("RST"))) return res(false);
                for (String id : g(p, "RDID_").split("\\|")) if (r.emp(id) != null) da(r.emp(id), "1", p);
                for (String j : g(p, "Jumper_").split("#")) jumper(r, j);
                return res(true);
            }
            case "RosterShuttlePickDrop_BLE":
            case "ShuttleRouteEmpPick_devTag": {
                if (r == null) return res(false);
                for (String t : g(p, "TagMacAddress").replace(" ", "").split("#"))
                    if (r.byTag(t) != null) da(r.byTag(t), "1", p);
                    else jumper(r, t);
                return res(true);
            }
            case "EmpDropStatus_devTag": {
                Employee e = r == null ? null : r.emp(g(p, "RDID_"));
                if (e != null) da(e, g(p, "status_"), p);
                return res(e != null);
            }
            case "TagCountJumperShuttle_BLE":
                if (r == null) return res(false);
                for (String t : g(p, "Jumper_").split("#")) if (t.contains("|")) r.counts.put(t.substring(0, t.indexOf('|')), t);
                return res(true);
            case "SaveTagBatteryStatus":
                if (r == null) return res(false);
                for (String t : g(p, "TagWithBattery").split(","))
                    if (t.contains("#")) r.batteries.put(t.substring(0, t.indexOf('#')), t.substring(t.indexOf('#') + 1));
                return res(true);
            case "GetEmployeeLocation": {
                Employee e = r == null ? s.employee(g(p, "RDID_")) : r.emp(g(p, "RDID_"));
                if (e == null || e.lat == null) return ERR;
                return "<root>" + v("Lat", e.lat) + v("Lng", e.lng) + v("T", e.t) + "</root>";
            }
            case "GetEmployeesLocation": {
                StringBuilder b = new StringBuilder();
                if (r != null)
                    for (Employee e : r.emps)
                        if (e.lat != null)
                            b.append("<Emp>").append(v("EN", e.f.get("EN"))).append(v("Add", e.f.get("Add"))).append(v("Lat", e.lat))
                                    .append(v("Lng", e.lng)).append(v("T", e.t)).append("</Emp>");
                return b.length() == 0 ? ERR : "<root>" + b + "</root>";
            }
            case "EmployeeLatLngMatrix":
                return matrix(g(p, "deviceId_"));
            case "UpdateEmployeedistanceMatrix": {
                Device d = s.device(g(p, "deviceId_"));
                for (String t : g(p, "distanceString").split("#"))
                    if (t.contains("|")) d.distances.put(t.substring(0, t.indexOf('|')), t.substring(t.indexOf('|') + 1).replace('|', ' '));
                return res(true);
            }
            case "OffLineUpdateData":
                replay(g(p, "strxml"));
                return res(true);
            case "MobileLog":
                s.logs.add(rec(p));
                return res(true);
            case "SaveDriverLocation": {
                Device d = s.device(g(p, "DeviceID_"));
                d.lastFix = rec(p);
                d.fixes.add(d.lastFix);
                return res(true);
            }
            case "SaveDeviceSensorDetails":
                s.device(g(p, "DeviceID_")).sensors.add(rec(p));
                return res(true);
            case "AddEscalation":
                s.escalations.add(rec(p));
                return res(true);
            case "AlertMessageToContactForPunjabPolice_S": {
                Alert a = s.devices.containsKey(g(p, "_DeviceID")) ? alert(g(p, "_DeviceID"), g(p, "AlertType")) : null;
                return a == null ? "<root><Result>3</Result><AlertID>0</AlertID></root>"
                        : "<root>" + v("Result", "1") + v("AlertID", a.id) + "</root>";
            }
            case "GetAlertIDFromSMSFormat":
                for (Alert a : s.alerts)
                    if (!a.smsKey.isEmpty() && (g(p, "SMSDTFormat").equals(a.smsKey) || g(p, "SMSDTFormat").endsWith("," + a.smsKey)))
                        return root("AlertID", a.id);
                return ERR;
            case "GetServiceProviderCurrentLocationByDeviceIDN": {
                for (Alert a : s.alerts)
                    if (a.open && a.device.equals(g(p, "DeviceID"))) {
                        StringBuilder b = new StringBuilder("<root>");
                        for (Map<String, String> u : s.units) {
                            b.append("<Unit>");
                            for (Map.Entry<String, String> e : u.entrySet()) b.append(v(e.getKey(), e.getValue()));
                            b.append("</Unit>");
                        }
                        return b.append("</root>").toString();
                    }
                return ERR;
            }
            case "CloseAlertByDeviceID": {
                int n = 0;
                for (Alert a : s.alerts)
                    if (a.open && a.device.equals(g(p, "DeviceID"))) {
                        a.open = false;
                        n++;
                    }
                return res(n > 0);
            }
        }
        return null;
    }

    static String g(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null ? "" : s;
    }

    static String dash(String s) {
        return s == null || s.isEmpty() ? "-" : s;
    }

    static String login(String uid, String name, String status, String lang, String di) {
        return "<root>" + v("UID", uid) + v("Name", name) + v("LoginStatus", status) + v("Language", lang) + v("DI", di) + "</root>";
    }

    static void close(List<Session> l, String uid, String lat, String lng) {
        for (Session x : l)
            if (x.uid.equals(uid) && x.end == 0) {
                x.end = new Date().getTime();
                x.endLat = lat;
                x.endLng = lng;
            }
    }

    void duty(Driver d, String device, String vehicle, String status, String lat, String lng) {
        close(state.duties, d.uid, lat, lng);
        if (!"1".equals(status)) return;
        Session x = new Session();
        x.uid = d.uid;
        x.device = device;
        x.vehicle = vehicle;
        x.lat = lat;
        x.lng = lng;
        state.duties.add(x);
    }

    /** The driver logged in on the device, else the one whose mobile the device was registered with. */
    Driver driverOf(String imei) {
        for (int i = state.logins.size() - 1; i >= 0; i--) {
            Session x = state.logins.get(i);
            if (x.end == 0 && imei.equals(x.device)) return state.driverByUid(x.uid);
        }
        Device d = state.devices.get(imei);
        return d == null ? null : state.drivers.get(d.mobile);
    }

    boolean startEnd(Roster r, Map<String, String> p) {
        if (r == null) return false;
        if ("1".equals(p.get("status_"))) {
            if (r.ended || "0".equals(r.f.get("RS"))) return false;
            for (Roster o : state.rosters)
                if (o != r && !o.ended && o.driver.equals(r.driver) && "1".equals(o.f.get("RST"))) return false;
            if (!"1".equals(r.f.get("RST"))) r.startCall = rec(p);
            r.f.put("RST", "1");
            return true;
        }
        if (r.ended) return true;
        r.f.put("RST", "0");
        r.ended = true;
        r.endCall = rec(p);
        if ("1".equals(p.get("IsNoShow")))
            for (Employee e : r.emps) if ("-1".equals(e.f.get("DA"))) e.f.put("DA", "2");
        return true;
    }

    static void da(Employee e, String da, Map<String, String> p) {
        e.f.put("DA", da);
        e.events.add(rec(p));
    }

    static void jumper(Roster r, String tag) {
        if (!tag.isEmpty() && !r.jumpers.contains(tag)) r.jumpers.add(tag);
    }

    Alert alert(String device, String type) {
        for (Alert a : state.alerts) if (a.open && a.device.equals(device) && a.type.equals(type)) return a;
        Alert a = new Alert();
        a.id = String.valueOf(state.nextAlert++);
        a.device = device;
        a.type = type;
        state.alerts.add(a);
        return a;
    }

    /** The SMS gateway's stand-in: a panic SMS "prefix,imei,type,1,millis" opens (or reuses) the device's alert. */
    public synchronized String sms(String text) {
        String[] f = text.split(",");
        Alert a = alert(f[1], f[2]);
        a.smsKey = f[4];
        return a.id;
    }

    String matrix(String imei) {
        Driver d = driverOf(imei);
        Roster r = null;
        for (Roster x : state.rosters)
            if (d != null && !x.ended && x.driver.equals(d.mobile) && (r == null || "1".equals(x.f.get("RST")))) r = x;
        String res = "-1";
        if (r != null) {
            Map<String, String> o = null;
            for (Map<String, String> x : state.offices) if (x.get("OrgId").equals(r.f.get("OID"))) o = x;
            String to = o == null ? r.f.get("Lat") + "," + r.f.get("Lng") : o.get("lat") + "," + o.get("lng");
            StringBuilder b = new StringBuilder(r.f.get("OID") + "-" + (o == null ? "0" : o.get("ofcId")) + "-" + now("yyyyMMddHHmmss"));
            for (Employee e : r.emps) if (e.lat != null) b.append("#").append(e.f.get("RDID")).append("|").append(e.lat).append(",").append(e.lng).append("-").append(to);
            if (b.indexOf("#") > 0) res = b.toString();
        }
        if (state.devices.containsKey(imei)) state.devices.get(imei).matrix = res;
        return res;
    }

    /** OffLineUpdateData: undo the app's escaping of the brackets, then replay each queued Event as its call (once per distinct event). */
    void replay(String t) throws Exception {
        String x = ("<all>" + t.replace("&lt;", "<").replace("&gt;", ">") + "</all>").replaceAll("<\\?xml[^>]*\\?>", "");
        NodeList ev = parse(x.getBytes("UTF-8")).getElementsByTagName("Event");
        for (int i = 0; i < ev.getLength(); i++) {
            String m = "";
            List<String> names = new ArrayList<>(), vals = new ArrayList<>();
            for (Element c : children(ev.item(i))) {
                if (c.getTagName().equals("MD")) m = c.getAttribute("MDN");
                if (c.getTagName().equals("PRM")) {
                    names.add(c.getAttribute("PN"));
                    vals.add(c.getAttribute("ENV"));
                }
            }
            Map<String, String> p = new HashMap<>();
            for (int k = 0; k < vals.size() && k < names.size(); k++) p.put(names.get(k), vals.get(k));
            if (!state.replayKeys.add(m + vals)) continue;
            Map<String, String> rec = rec(p);
            rec.put("method", m);
            try {
                rec.put("reply", String.valueOf(call(m, p)));
            } catch (Exception e) {
                rec.put("reply", String.valueOf(e));
            }
            state.replayed.add(rec);
        }
    }

    void upload(String path, byte[] body) throws IOException {
        String title = "", data = null;
        for (String part : new String(body, "ISO-8859-1").split(Pattern.quote("--*****"))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String val = part.substring(h + 4);
            if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
            if (part.substring(0, h).contains("name=\"title\"")) title = new File(val).getName();
            if (part.substring(0, h).contains("name=\"uploadedfile\"")) data = val;
        }
        if (data == null || title.isEmpty()) throw new IOException("Bad upload");
        File f = new File(dir, title);
        Files.write(f.toPath(), data.getBytes("ISO-8859-1"));
        state.files.put(title, f);
        String key = title.contains(".") ? title.substring(0, title.lastIndexOf('.')) : title;
        if (path.endsWith("SaveDriverImage.aspx")) {
            if (state.drivers.containsKey(key)) state.drivers.get(key).photo = title;
            return;
        }
        String[] names = "imei,lat,lng,alt,speed,bearing,accuracy,OID,SID,RID,day,month,year".split(",");
        for (String line : data.split("\r?\n")) {
            String[] c = line.trim().split(",");
            if (c.length < 3 || !c[1].matches("-?[0-9.]+") || !c[2].matches("-?[0-9.]+")) continue;
            Map<String, String> m = new HashMap<>();
            for (int i = 0; i < c.length && i < names.length; i++) m.put(names[i], c[i]);
            m.put("source", "offline");
            state.device(key).fixes.add(rec(m));
        }
    }

    static String directions(String query) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String kv : query.split("&"))
            if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
        String[] a = q.get("origin").split(","), b = q.get("destination").split(",");
        double la1 = Math.toRadians(Double.parseDouble(a[0])), la2 = Math.toRadians(Double.parseDouble(b[0]));
        double dl = Math.toRadians(Double.parseDouble(b[1]) - Double.parseDouble(a[1]));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        double m = 2 * 6371000 * Math.asin(Math.sqrt(h));
        return "<DirectionsResponse><status>OK</status><route><leg><distance><value>" + Math.round(m) + "</value><text>"
                + String.format(Locale.US, "%.1f km", m / 1000) + "</text></distance></leg></route></DirectionsResponse>";
    }
}
