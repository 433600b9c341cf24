// Replacement of the app's SOAP back end: its in-memory state, seeded from a small XML file (seed.xml).
package backend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class State {
    public static class Device {
        public String id, imei, mobile = "", gcm = "", cabNo = "", matrix = "";
        public Map<String, String> lastFix;
        public List<Map<String, String>> fixes = new ArrayList<>(), sensors = new ArrayList<>();
        public Map<String, String> distances = new LinkedHashMap<>();
    }

    /** state: 0 pending (code sent), 1 verified, 2 registered. */
    public static class Driver {
        public String uid, mobile, name = "", password = "", language = "", code = "", vehicle = "", photo = "";
        public int state;
    }

    /** A login or duty session; end 0 = open. */
    public static class Session {
        public String uid, device, vehicle = "", lat, lng, endLat, endLng;
        public long start = new Date().getTime(), end;
    }

    public static class Employee {
        public Map<String, String> f = new LinkedHashMap<>();
        public String lat, lng, t;
        public List<Map<String, String>> events = new ArrayList<>();
    }

    public static class Roster {
        public String driver;
        public Map<String, String> f = new LinkedHashMap<>();
        public boolean ended, received;
        public Map<String, String> startCall, endCall;
        public List<Employee> emps = new ArrayList<>();
        public Map<String, String> batteries = new LinkedHashMap<>(), counts = new LinkedHashMap<>();
        public List<String> jumpers = new ArrayList<>();

        public Employee emp(String rdid) {
            for (Employee e : emps) if (e.f.get("RDID").equals(rdid)) return e;
            return null;
        }

        public Employee byTag(String tag) {
            for (Employee e : emps) if (tag.equalsIgnoreCase(e.f.get("TagMacAdd"))) return e;
            return null;
        }
    }

    public static class Alert {
        public String id, device, type, smsKey = "";
        public boolean open = true;
    }

    public Map<String, Device> devices = new LinkedHashMap<>();
    public Map<String, Driver> drivers = new LinkedHashMap<>();
    public List<Session> logins = new ArrayList<>(), duties = new ArrayList<>();
    public List<Roster> rosters = new ArrayList<>();
    public List<Alert> alerts = new ArrayList<>();
    public List<Map<String, String>> units = new ArrayList<>(), offices = new ArrayList<>();
    public Map<String, String> codes = new LinkedHashMap<>();
    public List<String[]> outbox = new ArrayList<>();
    public List<Map<String, String>> logs = new ArrayList<>(), escalations = new ArrayList<>(), replayed = new ArrayList<>();
    public Map<String, File> files = new LinkedHashMap<>();
    Set<String> replayKeys = new HashSet<>();
    int nextId = 100, nextAlert = 501;

    public State(String seedXml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(seedXml.getBytes("UTF-8"))).getDocumentElement();
        Date now = new Date();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            Map<String, String> a = attrs(e);
            switch (e.getTagName()) {
                case "device": {
                    Device d = device(a.get("imei"));
                    d.mobile = a.get("mobile");
                    d.cabNo = a.get("cabNo");
                    break;
                }
                case "driver": {
                    Driver r = new Driver();
                    r.uid = a.get("uid");
                    r.mobile = a.get("mobile");
                    r.name = a.get("name");
                    r.password = a.get("password");
                    r.language = a.get("language");
                    r.vehicle = a.get("vehicle");
                    r.state = 2;
                    drivers.put(r.mobile, r);
                    break;
                }
                case "roster": {
                    Roster r = new Roster();
                    r.driver = a.remove("driver");
                    r.f.put("Y", new SimpleDateFormat("yyyy").format(now));
                    r.f.put("M", new SimpleDateFormat("M").format(now));
                    r.f.put("D", new SimpleDateFormat("d").format(now));
                    r.f.put("CRD", new SimpleDateFormat("MM/dd/yyyy").format(now));
                    r.f.put("RST", "0");
                    r.f.putAll(a);
                    NodeList es = e.getElementsByTagName("emp");
                    for (int i = 0; i < es.getLength(); i++) {
                        Employee m = new Employee();
                        m.f = attrs((Element) es.item(i));
                        m.lat = m.f.remove("lat");
                        m.lng = m.f.remove("lng");
                        m.t = m.f.remove("t");
                        if (m.lat != null && m.t == null)
                            m.t = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(now);
                        r.emps.add(m);
                    }
                    rosters.add(r);
                    break;
                }
                case "office":
                    offices.add(a);
                    break;
                case "unit":
                    units.add(a);
                    break;
            }
        }
    }

    static Map<String, String> attrs(Element e) {
        Map<String, String> a = new LinkedHashMap<>();
        NamedNodeMap m = e.getAttributes();
        for (int i = 0; i < m.getLength(); i++) a.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
        return a;
    }

    /** The device with this imei, created on first use. */
    public Device device(String imei) {
        Device d = devices.get(imei);
        if (d == null) {
            d = new Device();
            d.imei = imei;
            d.id = String.valueOf(++nextId);
            devices.put(imei, d);
        }
        return d;
    }

    public Driver driverByUid(String uid) {
        for (Driver r : drivers.values()) if (r.uid.equals(uid)) return r;
        return null;
    }

    public Roster roster(String oid, String rid) {
        for (Roster r : rosters) if (r.f.get("RID").equals(rid) && r.f.get("OID").equals(oid)) return r;
        return null;
    }

    public Roster roster(String rid) {
        for (Roster r : rosters) if (r.f.get("RID").equals(rid)) return r;
        return null;
    }

    public Employee employee(String rdid) {
        for (Roster r : rosters) if (r.emp(rdid) != null) return r.emp(rdid);
        return null;
    }
}
