/*
 * Stand-in for the app's server, which can't be had here: the garbage-truck service behind
 * GlobalVariable.website_name (".../MIS/subsystem"), from which the app reads runs, schedules,
 * stops near a place, run lines, cars, favourites' arrival times, the phone book, news, ShowPro
 * entries and push records, and where it registers devices and arrival alerts. It serves every
 * path the app calls from truckdata.txt (beside this file) and from the state the requests change
 * (registered devices, each device's arrival alerts). Paths compare case-insensitively.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class TruckServer {
    private static final String PREFIX = "/mis/subsystem";
    private static final String DATA = "stubs/java/stubserver/truckdata.txt";

    record Place(String id, String name, double lon, double lat, String addr) {}
    record At(Place stop, String stime, String stay) {}
    record Car(String no, String run, String stop, double lon, double lat, String dir) {}
    record Reply(int status, String type, String body) {}
    record Alert(String run, String stop, String count, String time) {}

    /** A run: f holds the fields of its "run" record (f[1] run_id ... f[13] minutes late). */
    static final class Run {
        final String[] f;
        final List<At> stops = new ArrayList<>();
        final List<List<double[]>> lines = new ArrayList<>();
        Car car;
        Run(String[] f) { this.f = f; }
        String id() { return f[1]; }
        String name() { return f[4]; }
        int indexOf(String stopId) {
            for (int i = 0; i < stops.size(); i++) if (stops.get(i).stop().id().equals(stopId)) return i;
            return -1;
        }
    }

    private String customerId = "", city = "", customerName = "";
    private final Map<String, Run> runs = new LinkedHashMap<>();
    private final Map<String, Place> stops = new LinkedHashMap<>();
    private final List<Car> cars = new ArrayList<>();
    private final List<Place> pois = new ArrayList<>();
    private final List<String[]> phones = new ArrayList<>(), news = new ArrayList<>(), pro = new ArrayList<>();
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Map<String, LinkedHashMap<String, Alert>> alerts = new HashMap<>(); // guarded by itself
    private final Map<String, Function<Map<String, String>, Reply>> routes = new HashMap<>();
    private final HttpServer http;

    private TruckServer(HttpServer http) throws IOException {
        this.http = http;
        load(readData());
        routes.put("/xml/approute.ashx", this::route);
        routes.put("/xml/scheduletime.ashx", this::schedule);
        routes.put("/xml/appstoparrivaltime.ashx", this::arrival);
        routes.put("/xml/apparrivalalertadd.ashx", this::alertAdd);
        routes.put("/xml/apparrivalalertdelete.ashx", this::alertDelete);
        routes.put("/xml/appstopdetailinfo.ashx", this::stopDetail);
        routes.put("/xml/apprunline.ashx", this::runLine);
        routes.put("/xml/apprangestop.ashx", this::rangeStopXml);
        routes.put("/xml/apppoisearch.ashx", this::poiSearch);
        routes.put("/xml/appepbphonecall2.ashx", this::phoneBook);
        routes.put("/xml/apppushrecord.ashx", this::pushRecord);
        routes.put("/json/apprangestop.ashx", this::rangeStopJson);
        routes.put("/json/apprangecar.ashx", this::rangeCar);
        routes.put("/json/appreturnpro.ashx", q -> json(list(pro.stream()
                .filter(p -> p[1].equals(q.getOrDefault("device", ""))).map(p -> obj("t", p[2], "d", p[3])))));
        routes.put("/json/appinsertdevice.ashx", q -> {
            devices.add(q.getOrDefault("device", ""));
            return json(obj("result", "ok"));
        });
        routes.put("/json/appnews.ashx", q -> json(list(news.stream().filter(n -> ours(q, "customer_id"))
                .map(n -> obj("ntime", n[2], "title", n[3], "newsdata", n[4], "isnew", n[5], "idx", n[1])))));
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "truck-server"); t.setDaemon(true); return t; }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static TruckServer start(int port) {
        try {
            return new TruckServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server", e);
        }
    }

    /** What goes into GlobalVariable.website_name, e.g. http://127.0.0.1:PORT/MIS/subsystem. */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/MIS/subsystem"; }

    public static void main(String[] args) throws InterruptedException {
        TruckServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TruckServer (" + s.city + ", customer " + s.customerId + ") at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- data -------------------------------------------------------------------------------

    /** The data file: the system property truckserver.data, else a classpath resource beside
     * this class, else stubs/java/stubserver/truckdata.txt under the working directory or a parent. */
    private static List<String> readData() throws IOException {
        String prop = System.getProperty("truckserver.data");
        if (prop != null) return Files.readAllLines(Path.of(prop), StandardCharsets.UTF_8);
        try (InputStream in = TruckServer.class.getResourceAsStream("truckdata.txt")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        }
        for (Path d = Path.of("").toAbsolutePath(); d != null; d = d.getParent())
            if (Files.exists(d.resolve(DATA))) return Files.readAllLines(d.resolve(DATA), StandardCharsets.UTF_8);
        throw new IOException(DATA + " not found from " + Path.of("").toAbsolutePath());
    }

    private void load(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (f[0]) {
                case "customer" -> { customerId = f[1]; city = f[2]; customerName = f[3]; }
                case "run" -> runs.put(f[1], new Run(f));
                case "stop" -> stops.put(f[1], new Place(f[1], f[2], num(f[3]), num(f[4]), f[5]));
                case "at" -> runs.get(f[1]).stops.add(new At(stops.get(f[2]), f[3], f[4]));
                case "line" -> {
                    List<double[]> seg = new ArrayList<>();
                    for (String p : f[2].split("\\s+")) seg.add(new double[] {num(p.split(",")[0]), num(p.split(",")[1])});
                    runs.get(f[1]).lines.add(seg);
                }
                case "car" -> {
                    Car c = new Car(f[1], f[2], f[3], num(f[4]), num(f[5]), f[6]);
                    cars.add(c);
                    runs.get(c.run()).car = c;
                }
                case "poi" -> pois.add(new Place("", f[1], num(f[2]), num(f[3]), ""));
                case "phone" -> phones.add(f);
                case "news" -> news.add(f);
                case "pro" -> pro.add(f);
                default -> throw new IllegalArgumentException("bad data line: " + line);
            }
        }
    }

    // ---- what a run's progress says about a stop ------------------------------------------------

    /** {status_id, estimate, time}: 245 cleared, 23 being cleared (the car is there), 2 coming
     * (estimate = its time, schedule plus the run's delay), 0 not started. */
    private static String[] progress(Run r, int i) {
        At a = r.stops.get(i);
        int car = r.car == null ? -1 : r.indexOf(r.car.stop());
        String eta = plusMinutes(a.stime(), Integer.parseInt(r.f[13]));
        if (car >= 0) {
            if (i < car) return new String[] {"245", "已清運", eta};
            if (i == car) return new String[] {"23", "清運中", eta};
            return new String[] {"2", eta, eta};
        }
        return "245".equals(r.f[9]) ? new String[] {"245", "已清運", a.stime()} : new String[] {"0", "未發車", a.stime()};
    }

    /** Arrival text for people: "預計18:22到達" while coming, else the state. */
    private static String say(Run r, int i) {
        String[] p = progress(r, i);
        return p[0].equals("2") ? "預計" + p[1] + "到達" : p[1];
    }

    private static boolean pushable(Run r, int i) { return "True".equals(r.f[11]) && i >= 2; }

    // ---- handlers -----------------------------------------------------------------------------

    private Reply route(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        if (ours(q, "customer_id")) for (Run r : runs.values())
            el(x, "Item", "route_no", r.f[2], "route_branch", r.f[3], "name", r.name(), "count", "" + r.stops.size(),
                    "recycle_day", r.f[6], "trash_day", r.f[7], "car_status", r.f[8], "status_id", r.f[9],
                    "customer_name", customerName, "group_id", r.f[10], "run_id", r.id(), "push", r.f[11],
                    "car_no", r.car == null ? "" : r.car.no(), "color", r.f[12], "class_id", r.f[5]);
        return xml(x);
    }

    private Reply schedule(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        Run r = runs.get(q.getOrDefault("run_id", ""));
        if (r != null) for (int i = 0; i < r.stops.size(); i++) {
            At a = r.stops.get(i);
            String[] p = progress(r, i);
            el(x, "ScheduleTime", "stop_id", a.stop().id(), "name", a.stop().name(), "lon", str(a.stop().lon()),
                    "lat", str(a.stop().lat()), "stime", a.stime(), "estimate", p[1], "status_id", p[0],
                    "stay_range", a.stay(), "push", pushable(r, i) ? "True" : "False",
                    "car_no", r.car != null && r.car.stop().equals(a.stop().id()) ? r.car.no() : "");
        }
        return xml(x);
    }

    /** stop=-1: the run as a whole (Run); else that stop of the run (Stop). */
    private Reply arrival(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        Run r = runs.get(q.getOrDefault("run", ""));
        String stop = q.getOrDefault("stop", "");
        if (r != null && ours(q, "customer_id") && !r.stops.isEmpty()) {
            if (stop.equals("-1")) {
                int c = r.car == null ? -1 : r.indexOf(r.car.stop());
                int i = c >= 0 ? c : "245".equals(r.f[9]) ? r.stops.size() - 1 : 0;
                String label = c >= 0 ? r.stops.get(c).stop().name() + " " + progress(r, c)[2]
                        : ("245".equals(r.f[9]) ? "已收班 " : "未發車 ") + r.stops.get(i).stime();
                el(x, "Run", "run_id", r.id(), "stop_id", r.stops.get(i).stop().id(), "label", label,
                        "status", r.f[9], "run_name", r.name(), "run_recycle", r.f[6]);
            } else if (r.indexOf(stop) >= 0) {
                int i = r.indexOf(stop);
                At a = r.stops.get(i);
                String[] p = progress(r, i);
                el(x, "Stop", "run_id", r.id(), "stop_id", stop, "status", p[0],
                        "label", p[0].equals("2") ? p[1] + "到達" : p[1] + " " + p[2],
                        "lon", str(a.stop().lon()), "lat", str(a.stop().lat()), "scheduletime", a.stime(),
                        "run_name", r.name(), "run_recycle", r.f[6]);
            }
        }
        return xml(x);
    }

    /** Registers {run, stop, count} for the device; stop -1 is the whole run. */
    private Reply alertAdd(Map<String, String> q) {
        Run r = runs.get(q.getOrDefault("run", ""));
        String stop = q.getOrDefault("stop", "");
        if (r == null || !(stop.equals("-1") || r.indexOf(stop) >= 0)) return new Reply(400, "text/plain", "unknown run or stop");
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
        synchronized (alerts) {
            LinkedHashMap<String, Alert> mine = alerts.computeIfAbsent(q.getOrDefault("device", ""), d -> new LinkedHashMap<>());
            mine.remove(r.id() + "/" + stop);
            mine.put(r.id() + "/" + stop, new Alert(r.id(), stop, q.getOrDefault("count", "2"), time));
        }
        return xml(new StringBuilder("<Result status=\"ok\"/>"));
    }

    /** Removes the device's alert for {run, stop}; stop=all removes all of the device's alerts. */
    private Reply alertDelete(Map<String, String> q) {
        String stop = q.get("stop");
        if (stop == null) return new Reply(400, "text/plain", "stop missing");
        synchronized (alerts) {
            Map<String, Alert> mine = alerts.getOrDefault(q.getOrDefault("device", ""), new LinkedHashMap<>());
            if (stop.equalsIgnoreCase("all")) mine.clear();
            else mine.remove(q.getOrDefault("run", "") + "/" + stop);
        }
        return xml(new StringBuilder("<Result status=\"ok\"/>"));
    }

    /** The alerts the device has registered, as the messages they stand for. */
    private Reply pushRecord(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        List<Alert> mine;
        synchronized (alerts) { mine = new ArrayList<>(alerts.getOrDefault(q.getOrDefault("device", ""), new LinkedHashMap<>()).values()); }
        for (Alert a : mine) {
            Run r = runs.get(a.run());
            String msg = a.stop().equals("-1") ? r.name() + " 整條路線到站提醒"
                    : r.name() + " " + stops.get(a.stop()).name() + " 前" + a.count() + "站提醒";
            el(x, "Msg", "send_time", a.time(), "comment", "到站提醒", "msg", msg, "isnew", "1");
        }
        return xml(x);
    }

    /** One Info per run serving the stop, then the cars of those runs. */
    private Reply stopDetail(Map<String, String> q) {
        StringBuilder x = new StringBuilder(), c = new StringBuilder();
        String stop = q.getOrDefault("stop", "");
        if (ours(q, "customer_id")) for (Run r : runs.values()) {
            int i = r.indexOf(stop);
            if (i < 0) continue;
            el(x, "Info", "run", r.name(), "time", r.name() + " " + r.stops.get(i).stime() + "," + say(r, i));
            if (r.car != null) car(c, r.car);
        }
        return xml(x.append(c));
    }

    private Reply runLine(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        Run r = runs.get(q.getOrDefault("run", ""));
        if (r != null) {
            for (List<double[]> seg : r.lines)
                for (int k = 0; k < seg.size(); k++)
                    el(x, "RunData", "attr", k == 0 ? "0" : "1", "lon", str(seg.get(k)[0]), "lat", str(seg.get(k)[1]));
            for (int i = 0; i < r.stops.size(); i++) {
                At a = r.stops.get(i);
                el(x, "StopData", "lon", str(a.stop().lon()), "lat", str(a.stop().lat()), "name", a.stop().name(),
                        "stop_id", a.stop().id(), "color", progress(r, i)[0].equals("245") ? "n" : "y", "time", a.stime());
            }
        }
        return xml(x);
    }

    /** Stops within range metres, one element each with a comma-list item per run serving it,
     * then the cars within range. */
    private Reply rangeStopXml(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        double lon = num(q.get("lon")), lat = num(q.get("lat")), range = num(q.get("range"));
        if (!ours(q, "customer_id")) return xml(x);
        for (Place s : stops.values()) {
            if (metres(lon, lat, s.lon(), s.lat()) > range) continue;
            List<String> ids = new ArrayList<>(), names = new ArrayList<>(), sids = new ArrayList<>(), days = new ArrayList<>(),
                    times = new ArrayList<>(), push = new ArrayList<>(), colors = new ArrayList<>();
            for (Run r : runs.values()) {
                int i = r.indexOf(s.id());
                if (i < 0) continue;
                ids.add(r.id()); names.add(s.name()); sids.add(s.id()); days.add(r.f[6]);
                times.add(r.name() + "," + r.stops.get(i).stime() + " " + say(r, i));
                push.add(pushable(r, i) ? "True" : "False"); colors.add(r.f[12]);
            }
            if (ids.isEmpty()) continue;
            el(x, "Stop", "stop_id", String.join(",", sids), "name", String.join(",", names), "lon", str(s.lon()),
                    "lat", str(s.lat()), "time1", String.join(";", times), "run_id", String.join(",", ids),
                    "recycle_day", String.join(",", days), "push", String.join(",", push), "color", String.join(",", colors));
        }
        for (Car c : cars) if (metres(lon, lat, c.lon(), c.lat()) <= range) car(x, c);
        return xml(x);
    }

    private void car(StringBuilder x, Car c) {
        Run r = runs.get(c.run());
        el(x, "Car", "car_no", c.no(), "name", r.name(), "car_status", r.f[8], "lon", str(c.lon()), "lat", str(c.lat()),
                "direction", c.dir());
    }

    private Reply poiSearch(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        String name = q.getOrDefault("name", "").trim();
        if (!name.isEmpty() && ours(q, "customer_id"))
            for (Place p : pois) if (p.name().contains(name)) el(x, "POI", "name", p.name(), "lon", str(p.lon()), "lat", str(p.lat()));
        return xml(x);
    }

    private Reply phoneBook(Map<String, String> q) {
        StringBuilder x = new StringBuilder();
        if (ours(q, "customer")) for (String[] p : phones)
            el(x, "Item", "name", p[1], "phone1", p[2], "phone2", p[3], "detail", p[4], "url", p[5]);
        return xml(x);
    }

    /** Runs with a stop within range, with their whole line and stops. */
    private Reply rangeStopJson(Map<String, String> q) {
        double lon = num(q.get("lon")), lat = num(q.get("lat")), range = num(q.get("range"));
        List<String> out = new ArrayList<>();
        for (Run r : runs.values()) {
            if (r.stops.stream().noneMatch(a -> metres(lon, lat, a.stop().lon(), a.stop().lat()) <= range)) continue;
            List<String> line = new ArrayList<>(), st = new ArrayList<>();
            for (List<double[]> seg : r.lines)
                for (int k = 0; k < seg.size(); k++) line.add(obj("attr", k == 0 ? "0" : "1", "lon", str(seg.get(k)[0]), "lat", str(seg.get(k)[1])));
            for (At a : r.stops)
                st.add(obj("na", a.stop().name(), "lon", str(a.stop().lon()), "lat", str(a.stop().lat()), "addr", a.stop().addr(),
                        "sid", a.stop().id(), "time", a.stime()));
            out.add("{\"Name\":" + js(r.name()) + ",\"runid\":" + js(r.id()) + ",\"route_no\":" + js(r.f[2])
                    + ",\"linecolor\":" + js("#" + r.f[12]) + ",\"line\":" + list(line.stream()) + ",\"stop\":" + list(st.stream()) + "}");
        }
        return json(list(out.stream()));
    }

    private Reply rangeCar(Map<String, String> q) {
        double lon = num(q.get("lon")), lat = num(q.get("lat")), range = num(q.get("range"));
        return json(list(cars.stream().filter(c -> metres(lon, lat, c.lon(), c.lat()) <= range).map(c -> obj("car", c.no(),
                "lon", str(c.lon()), "lat", str(c.lat()), "run", c.run(), "na", runs.get(c.run()).name(),
                "cs", runs.get(c.run()).f[8], "dir", c.dir()))));
    }

    // ---- HTTP and formats ------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            Function<Map<String, String>, Reply> h = path.startsWith(PREFIX) ? routes.get(path.substring(PREFIX.length())) : null;
            reply = h == null ? new Reply(404, "text/plain", "no such path: " + path) : h.apply(query(ex.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            reply = new Reply(400, "text/plain", "bad request: " + e);
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** True when the request names no customer or names this one. */
    private boolean ours(Map<String, String> q, String key) { return !q.containsKey(key) || customerId.equals(q.get(key)); }

    private static Reply xml(StringBuilder items) {
        return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Root>" + items + "</Root>\n");
    }

    private static void el(StringBuilder x, String name, String... kv) {
        x.append('<').append(name);
        for (int i = 0; i < kv.length; i += 2) x.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
        x.append("/>\n");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static Reply json(String body) { return new Reply(200, "application/json", body); }

    private static String obj(String... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) j.add(js(kv[i]) + ":" + js(kv[i + 1]));
        return j.toString();
    }

    private static String list(java.util.stream.Stream<String> items) { return "[" + String.join(",", items.toList()) + "]"; }

    /** A JSON string, non-ASCII as \\uXXXX so a reader's default charset cannot garble it. */
    private static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static double num(String s) {
        if (s == null) throw new IllegalArgumentException("missing number");
        return Double.parseDouble(s.trim());
    }

    private static String str(double d) { return String.valueOf(d); }

    private static String plusMinutes(String hhmm, int minutes) {
        int t = Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3)) + minutes;
        return String.format("%02d:%02d", t / 60 % 24, t % 60);
    }

    /** Great-circle distance in metres (haversine). */
    static double metres(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
