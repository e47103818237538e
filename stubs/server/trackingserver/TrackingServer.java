// Stand-in for the vehicle-tracking server (not the vendor's server, which commands real cars): a
// small HTTP server on loopback that answers every URL TbitHttpClient calls, computing each reply
// from the request and from its data file, stubs/server/trackingserver/data.json.
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrackingServer {
    public static final File DATA = new File("stubs/server/trackingserver/data.json");
    private static TrackingServer shared;

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNodeFactory nodes = JsonNodeFactory.instance;
    private HttpServer server;
    private final int port;
    private final Map<String, JsonNode> sessions = new HashMap<String, JsonNode>();
    private final Map<String, List<String>> messages = new HashMap<String, List<String>>();
    private JsonNode data;
    private byte[] apk = new byte[0];

    /** The server the app in this JVM talks to: started on a free port, tbit.host pointed at it. */
    public static synchronized TrackingServer shared() throws Exception {
        if (shared == null) {
            shared = new TrackingServer(0);
            System.setProperty("tbit.host", shared.url());
        }
        return shared;
    }

    public TrackingServer(int port) throws Exception {
        reset();
        File own = new File("target/yd.ap_"); // the app's own package stands in for a newer one
        if (own.exists()) apk = java.nio.file.Files.readAllBytes(own.toPath());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.port = server.getAddress().getPort();
        up();
    }

    /** Takes calls again, on the same port. */
    public synchronized void up() throws Exception {
        if (server == null) server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Stops listening, as a server that is down. */
    public synchronized void down() {
        server.stop(0);
        server = null;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Reloads the data file and forgets sessions and queued messages. */
    public synchronized void reset() throws Exception {
        data = mapper.readTree(DATA);
        sessions.clear();
        messages.clear();
    }

    public synchronized void setVersion(int version) {
        ((ObjectNode) data).put("version", version);
    }

    /** The package served beside app.xml. */
    public synchronized void setApk(byte[] apk) {
        this.apk = apk;
    }

    private synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            String session = cookie(ex);
            JsonNode account = sessions.get(session);
            String action = path.substring(path.lastIndexOf('/') + 1);
            if (path.endsWith("version/android/app.xml")) {
                send(ex, "text/xml", ("<app><v>" + data.get("version").asInt() + "</v></app>").getBytes("UTF-8"));
                return;
            }
            if (path.endsWith("version/android/app.apk")) {
                send(ex, "application/vnd.android.package-archive", apk);
                return;
            }
            ObjectNode reply = nodes.objectNode();
            if (action.equals("accountAction!login.do")) {
                session = login(p, ex, reply);
            } else if (account == null) {
                reply.put("res", false);
                reply.put("desc", "not logged in");
            } else if (action.equals("accountAction!exit.do")) {
                sessions.remove(session);
                reply.put("res", true);
            } else if (action.equals("accountAction!getData.do")) {
                getData(account, reply);
            } else if (action.equals("carAction!getOnLineByUser.do")) {
                ArrayNode result = reply.putArray("result");
                for (JsonNode car : cars(account)) {
                    ObjectNode o = result.addObject();
                    o.put("carId", car.get("carId").asInt());
                    o.put("online", car.get("online").asBoolean());
                    o.put("speed", car.get("online").asBoolean() ? car.get("speed").asInt() : 0);
                }
                reply.put("res", true);
            } else if (action.equals("carAction!getPositionByID.do")) {
                ArrayNode result = reply.putArray("result");
                for (String id : p.get("carId").split(",")) {
                    JsonNode car = car(account, id);
                    if (car != null) result.add(position(car, "2".equals(p.get("mapType"))));
                }
                reply.put("res", true);
            } else if (action.equals("carAction!getCarByID.do")) {
                JsonNode car = car(account, p.get("carId"));
                reply.put("res", car != null);
                if (car != null) {
                    ObjectNode info = reply.putObject("result");
                    for (String f : new String[] {"driver", "driverTel", "joinTime", "overServiceTime"}) {
                        info.put(f, car.get(f).asText());
                    }
                }
            } else if (action.equals("carAction!sendCommand.do")) {
                reply.put("res", command(account, p));
            } else if (action.equals("carAction!getCarMessage.do")) {
                List<String> queued = messages.remove(account.get("name").asText());
                ArrayNode result = reply.putArray("respCommands");
                if (queued != null) for (String m : queued) result.add(m);
                reply.put("res", true);
            } else if (action.equals("carAction!getLocation.do")) {
                reply.put("res", true);
                reply.put("result", nearestPlace(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng"))));
            } else if (action.equals("historyAction!findHistory.do")) {
                history(account, p, reply);
            } else {
                send(ex, 404, "text/plain", ("no such action: " + action).getBytes("UTF-8"));
                return;
            }
            if (session != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            send(ex, "application/json;charset=UTF-8", mapper.writeValueAsBytes(reply));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private String login(Map<String, String> p, HttpExchange ex, ObjectNode reply) {
        for (JsonNode a : data.get("accounts")) {
            if (a.get("type").asText().equals(p.get("type")) && a.get("name").asText().equals(p.get("name"))
                    && a.get("password").asText().equals(p.get("password"))) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, a);
                reply.put("res", true);
                return session;
            }
        }
        reply.put("res", false);
        String lang = "en".equals(p.get("lang")) ? "en" : "cn";
        reply.put("desc", data.get("loginFailed").get(lang).asText());
        return null;
    }

    private void getData(JsonNode account, ObjectNode reply) {
        ArrayNode teams = reply.putArray("teams");
        for (JsonNode t : data.get("teams")) {
            if (contains(account.get("teams"), t.get("teamId").asInt())) teams.add(t);
        }
        ArrayNode cars = reply.putArray("cars");
        for (JsonNode c : cars(account)) {
            ObjectNode o = cars.addObject();
            for (String f : new String[] {"carId", "machineNO", "carNO", "serviceStatus", "teamId"}) {
                o.put(f, c.get(f));
            }
        }
        reply.put("res", true);
    }

    /** The account's cars: listed by id for a personal account, by team for a team account. */
    private List<JsonNode> cars(JsonNode account) {
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode c : data.get("cars")) {
            if (contains(account.get("cars"), c.get("carId").asInt())
                    || contains(account.get("teams"), c.get("teamId").asInt())) {
                list.add(c);
            }
        }
        return list;
    }

    private JsonNode car(JsonNode account, String id) {
        for (JsonNode c : cars(account)) {
            if (c.get("carId").asText().equals(id)) return c;
        }
        return null;
    }

    private static boolean contains(JsonNode ids, int id) {
        if (ids != null) for (JsonNode n : ids) if (n.asInt() == id) return true;
        return false;
    }

    /**
     * The car's last position. A moving online car steps to the next point of its route at each
     * request, timed now and headed from the point it left.
     */
    private ObjectNode position(JsonNode car, boolean mapReady) {
        ObjectNode c = (ObjectNode) car;
        JsonNode route = car.get("route");
        boolean moving = car.get("online").asBoolean() && car.get("speed").asInt() > 0;
        int direction = 0;
        if (moving && route != null) {
            int next = (car.path("routeIndex").asInt() + 1) % route.size();
            direction = bearing(c.get("la").asDouble(), c.get("lo").asDouble(),
                    route.get(next).get(0).asDouble(), route.get(next).get(1).asDouble());
            c.put("routeIndex", next);
            c.put("la", route.get(next).get(0).asDouble());
            c.put("lo", route.get(next).get(1).asDouble());
            c.put("time", now());
        }
        ObjectNode pos = point(car, car.get("la").asDouble(), car.get("lo").asDouble(), car.get("time").asText(),
                moving ? car.get("speed").asInt() : 0, direction, mapReady);
        pos.put("pointed", car.get("pointed").asInt());
        pos.put("stopTime", moving ? 0 : secondsSince(car.get("time").asText()));
        return pos;
    }

    private ObjectNode point(JsonNode car, double la, double lo, String time, int speed, int direction, boolean mapReady) {
        ObjectNode pos = nodes.objectNode();
        pos.put("carId", car.get("carId").asInt());
        pos.put("la", la);
        pos.put("lo", lo);
        JsonNode offset = data.get("mapOffset");
        pos.put("lat", mapReady ? round(la + offset.get("lat").asDouble()) : la);
        pos.put("lng", mapReady ? round(lo + offset.get("lng").asDouble()) : lo);
        pos.put("gpstime", time);
        pos.put("scode", statusCode(car, speed));
        pos.put("pointed", 1);
        pos.put("stopTime", 0L);
        pos.put("direction", direction);
        pos.put("speed", speed);
        return pos;
    }

    /** "0:" then the Constant.CAR_STATUS indexes: 0 armed or 1 disarmed, 4 moving, 7 fuel cut. */
    private static String statusCode(JsonNode car, int speed) {
        StringBuilder s = new StringBuilder("0:").append(car.get("armed").asBoolean() ? 0 : 1);
        if (speed > 0) s.append(":4");
        if (!car.get("fuel").asBoolean()) s.append(":7");
        return s.toString();
    }

    /** Only an online car of the session takes a command; its reply is queued as a message. */
    private boolean command(JsonNode account, Map<String, String> p) {
        ObjectNode car = (ObjectNode) car(account, p.get("carId"));
        if (car == null || !car.get("online").asBoolean()) return false;
        String name = p.get("commandName");
        String value = p.get("commandValue");
        ObjectNode params = car.has("params") ? (ObjectNode) car.get("params") : car.putObject("params");
        String reply;
        if ("0".equals(p.get("commandType"))) {
            reply = name + "=" + params.path(name).asText();
        } else if ("1".equals(p.get("commandType"))) {
            params.put(name, value);
            reply = name + "=" + value + " OK";
        } else {
            if ("0".equals(name)) car.put("armed", "1".equals(value));
            if ("1".equals(name)) car.put("fuel", "1".equals(value));
            JsonNode command = data.get("commandNames").get(name);
            reply = (command == null ? name : command.asText()) + (value == null || value.isEmpty() ? "" : "=" + value) + " OK";
        }
        String key = account.get("name").asText();
        if (!messages.containsKey(key)) messages.put(key, new ArrayList<String>());
        messages.get(key).add(car.get("carNO").asText() + " " + reply);
        return true;
    }

    private String nearestPlace(double la, double lo) {
        String name = null;
        double best = Double.MAX_VALUE;
        for (JsonNode place : data.get("places")) {
            double dla = place.get("la").asDouble() - la;
            double dlo = place.get("lo").asDouble() - lo;
            if (dla * dla + dlo * dlo < best) {
                best = dla * dla + dlo * dlo;
                name = place.get("name").asText();
            }
        }
        return name;
    }

    /** The car's track points from startTime to endTime, both "yyyy-MM-dd HH:mm:ss". */
    private void history(JsonNode account, Map<String, String> p, ObjectNode reply) {
        JsonNode car = car(account, p.get("carId"));
        ArrayNode result = reply.putArray("result");
        JsonNode prev = null;
        for (JsonNode t : car == null ? nodes.arrayNode() : car.path("track")) {
            String time = t.get("time").asText();
            if (time.compareTo(p.get("startTime")) >= 0 && time.compareTo(p.get("endTime")) <= 0) {
                int direction = prev == null ? 0 : bearing(prev.get("la").asDouble(), prev.get("lo").asDouble(),
                        t.get("la").asDouble(), t.get("lo").asDouble());
                result.add(point(car, t.get("la").asDouble(), t.get("lo").asDouble(), time,
                        t.get("speed").asInt(), direction, "2".equals(p.get("mapType"))));
                prev = t;
            }
        }
        reply.put("res", car != null);
    }

    /** Degrees clockwise from north, going from the first point to the second. */
    private static int bearing(double la1, double lo1, double la2, double lo2) {
        double deg = Math.toDegrees(Math.atan2((lo2 - lo1) * Math.cos(Math.toRadians(la1)), la2 - la1));
        return (int) Math.round((deg + 360) % 360);
    }

    private static double round(double v) {
        return Math.round(v * 1E6) / 1E6;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static long secondsSince(String time) {
        try {
            long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
            return Math.max(0, (System.currentTimeMillis() - t) / 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String cookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) for (String h : headers) {
            for (String part : h.split(";")) {
                part = part.trim();
                if (part.startsWith("JSESSIONID=")) return part.substring("JSESSIONID=".length()).replace("\"", "");
            }
        }
        return null;
    }

    private static Map<String, String> params(HttpExchange ex) throws Exception {
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        Map<String, String> map = new HashMap<String, String>();
        for (String s : new String[] {query, body.toString("UTF-8")}) {
            if (s == null || s.isEmpty()) continue;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(k, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws Exception {
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
