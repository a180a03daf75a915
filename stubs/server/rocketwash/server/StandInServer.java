// Stand-in for the real RocketWash server: answers the app's API over in-memory data seeded from seed.json.
package rocketwash.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    private static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final String BONUSES = "Bonuses";

    static class Named { long id; String name; }
    static class Make { int id; String name; List<Named> models; }
    static class Service { int id; String name; float price; int duration; String description; }
    static class Group { Integer wash_service_id; String category; List<Service> services; }
    static class Wash {
        int id; String name; Integer organization_id; boolean active; double latitude, longitude;
        String address, opens, closes, mobile_stub_text; JsonObject tenant_user_attributes;
    }
    static class Seed { List<Make> car_makes; List<Wash> wash_services; List<Group> service_groups; }
    static class Car { long id; Named car_make, car_model; String tag; }
    static class User { long id; String name, phone, email; List<Car> cars_attributes = new ArrayList<>(); }
    static class Line { String name; double price; int count; }
    static class Payment {
        String name; double amount;
        Payment(String name, double amount) { this.name = name; this.amount = amount; }
    }
    static class Order {
        int id; Integer organization_id; int wash_service_id; String time_start;
        double price, added_bonuses, full_discount, discounted_price; boolean estimated;
        Integer stars_count; String comment;
        List<Line> attached_services = new ArrayList<>();
        List<Payment> reservation_payments = new ArrayList<>();
        transient User user; transient LocalDateTime start, end;
    }
    static class Err extends RuntimeException {
        final int code; final String type;
        Err(int code, String message, String type) { super(message); this.code = code; this.type = type; }
        Err(int code, String message) { this(code, message, null); }
    }

    private final Gson gson = new Gson();
    private final Seed seed;
    private final HttpServer http;
    private final Random random = new Random();
    private final Map<String, String> pins = new HashMap<>(), playerIds = new HashMap<>();
    private final Map<String, User> users = new HashMap<>(), sessions = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private int nextId = 1;

    private StandInServer(int port) throws IOException {
        seed = gson.fromJson(new InputStreamReader(StandInServer.class.getResourceAsStream("seed.json"), UTF_8), Seed.class);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println("Stand-in server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    public synchronized String lastPinCode(String phone) { return pins.get(phone); }

    public synchronized String playerIdOf(String sessionId) { return playerIds.get(sessionId); }

    /** Books a (typically past) order for the user with this phone, creating the user if needed; returns its id. */
    public synchronized int addPastOrder(String phone, int washServiceId, LocalDateTime start, double paidWithBonuses, int... serviceIds) {
        JsonArray services = new JsonArray();
        for (int id : serviceIds) {
            JsonObject s = new JsonObject();
            s.addProperty("id", id);
            services.add(s);
        }
        return book(user(phone), wash(washServiceId), start, services, paidWithBonuses).id;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m = Pattern.compile("/(\\d+)").matcher(path);
            int id = m.find() ? Integer.parseInt(m.group(1)) : 0;
            out = route(ex.getRequestMethod() + " " + path.replaceAll("/\\d+", "/*"), params(ex), id);
        } catch (Err e) {
            code = e.code;
            out = map("error", e.getMessage(), "type", e.type);
        } catch (RuntimeException e) {
            code = 400;
            out = map("error", "Bad request: " + e.getMessage());
        }
        byte[] body = gson.toJson(out).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private Object route(String key, JsonObject p, int id) {
        switch (key) {
            case "POST /pin_code": return sendPin(need(p, "phone"));
            case "POST /login": return login(need(p, "phone"), str(p, "pin_code"));
            case "GET /profile": return session(p);
            case "POST /profile/cars": return addCar(session(p), p);
            case "POST /devices":
                session(p);
                playerIds.put(str(p, "session_id"), need(p, "player_id"));
                return map("status", "success");
            case "GET /car_makes": return map("status", "success", "data", seed.car_makes);
            case "GET /car_makes/*/models": return make(id).models;
            case "GET /wash_services": return washes(str(p, "latitude"), str(p, "longitude"));
            case "GET /wash_services/*/services": return map("status", "success", "list", groups(wash(id)));
            case "GET /wash_services/*/free_times": return freeTimes(wash(id), LocalDate.parse(need(p, "date")), p);
            case "POST /reservations": return reserve(session(p), p);
            case "GET /reservations": return history(session(p));
            case "GET /reservations/*": return order(session(p), id);
            case "POST /reservations/*/answers": {
                Order o = order(session(p), id);
                o.stars_count = Integer.valueOf(need(p, "stars_count"));
                o.comment = str(p, "comment");
                o.estimated = true;
                return map("status", "success");
            }
            default: throw new Err(404, "Not found: " + key);
        }
    }

    private Object sendPin(String phone) {
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(phone, pin);
        System.out.println("SMS to " + phone + ": pin code " + pin);
        return map("status", "success");
    }

    private Object login(String phone, String pin) {
        if (pin == null || !pin.equals(pins.get(phone))) throw new Err(403, "Wrong pin code", "pin_code");
        String session = UUID.randomUUID().toString();
        sessions.put(session, user(phone));
        return map("session_id", session, "profile", user(phone));
    }

    private User user(String phone) {
        return users.computeIfAbsent(phone, ph -> {
            User u = new User();
            u.id = nextId++;
            u.phone = ph;
            return u;
        });
    }

    private User session(JsonObject p) {
        User u = sessions.get(str(p, "session_id"));
        if (u == null) throw new Err(401, "Unknown session");
        return u;
    }

    private User addCar(User u, JsonObject p) {
        Make make = make(Integer.parseInt(need(p, "car_make_id")));
        long modelId = Long.parseLong(need(p, "car_model_id"));
        Car car = new Car();
        car.id = nextId++;
        car.car_make = new Named();
        car.car_make.id = make.id;
        car.car_make.name = make.name;
        car.car_model = make.models.stream().filter(m -> m.id == modelId).findFirst()
                .orElseThrow(() -> new Err(404, "Unknown car model"));
        car.tag = str(p, "tag");
        u.cars_attributes.add(car);
        return u;
    }

    private Make make(int id) {
        return seed.car_makes.stream().filter(m -> m.id == id).findFirst().orElseThrow(() -> new Err(404, "Unknown car make"));
    }

    private Wash wash(int id) {
        return seed.wash_services.stream().filter(w -> w.id == id).findFirst().orElseThrow(() -> new Err(404, "Unknown wash service"));
    }

    private List<Wash> washes(String lat, String lon) {
        List<Wash> list = new ArrayList<>(seed.wash_services);
        if (lat != null && lon != null) {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon), k = Math.cos(Math.toRadians(la));
            list.sort(Comparator.comparingDouble(w -> Math.hypot((w.longitude - lo) * k, w.latitude - la)));
        }
        return list;
    }

    private List<Group> groups(Wash w) {
        List<Group> list = new ArrayList<>();
        for (Group g : seed.service_groups) if (g.wash_service_id == null || g.wash_service_id == w.id) list.add(g);
        return list;
    }

    private List<Object> freeTimes(Wash w, LocalDate day, JsonObject p) {
        String d = str(p, "duration");
        int minutes = Math.max(30, d == null ? 0 : Integer.parseInt(d));
        LocalDateTime close = day.atTime(LocalTime.parse(w.closes)), now = LocalDateTime.now();
        List<Object> list = new ArrayList<>();
        for (LocalDateTime s = day.atTime(LocalTime.parse(w.opens)); w.active && !s.plusMinutes(minutes).isAfter(close); s = s.plusMinutes(30))
            if (!s.isBefore(now) && free(w, s, s.plusMinutes(minutes)))
                list.add(map("time_from", zoned(s), "time_to", zoned(s.plusMinutes(minutes))));
        return list;
    }

    private boolean free(Wash w, LocalDateTime start, LocalDateTime end) {
        for (Order o : orders) if (o.wash_service_id == w.id && start.isBefore(o.end) && o.start.isBefore(end)) return false;
        return true;
    }

    private Object reserve(User u, JsonObject p) {
        Wash w = wash(Integer.parseInt(need(p, "service_location_id")));
        long carId = Long.parseLong(need(p, "car_id"));
        if (u.cars_attributes.stream().noneMatch(c -> c.id == carId)) throw new Err(422, "Unknown car");
        LocalDateTime start = LocalDateTime.parse(need(p, "time").substring(0, 19));
        if (start.isBefore(LocalDateTime.now())) throw new Err(422, "This time has already passed");
        JsonObject data = gson.toJsonTree(book(u, w, start, p.getAsJsonArray("services"), 0)).getAsJsonObject();
        data.addProperty("result", "Reservation confirmed");
        return map("status", "success", "data", data);
    }

    private Order book(User u, Wash w, LocalDateTime start, JsonArray services, double paidWithBonuses) {
        Order o = new Order();
        int minutes = 0;
        for (JsonElement e : services == null ? new JsonArray() : services) {
            JsonObject s = e.getAsJsonObject();
            int id = s.get("id").getAsInt(), count = s.has("count") ? s.get("count").getAsInt() : 1;
            Service service = groups(w).stream().flatMap(g -> g.services.stream()).filter(x -> x.id == id)
                    .findFirst().orElseThrow(() -> new Err(422, "Unknown service " + id));
            Line line = new Line();
            line.name = service.name;
            line.price = service.price * count;
            line.count = count;
            o.attached_services.add(line);
            o.price += line.price;
            minutes += service.duration * count;
        }
        if (o.attached_services.isEmpty()) throw new Err(422, "No services selected");
        LocalDateTime end = start.plusMinutes(Math.max(30, minutes));
        if (!free(w, start, end)) throw new Err(409, "This time is already taken");
        int discount = w.tenant_user_attributes == null ? 0 : w.tenant_user_attributes.get("discount").getAsInt();
        o.full_discount = round(o.price * discount / 100);
        o.discounted_price = round(o.price - o.full_discount);
        o.added_bonuses = round(o.discounted_price * 0.05);
        if (paidWithBonuses > 0) o.reservation_payments.add(new Payment(BONUSES, paidWithBonuses));
        o.reservation_payments.add(new Payment("Cash", round(o.discounted_price - paidWithBonuses)));
        o.id = nextId++;
        o.organization_id = w.organization_id;
        o.wash_service_id = w.id;
        o.time_start = zoned(start);
        o.user = u;
        o.start = start;
        o.end = end;
        orders.add(o);
        return o;
    }

    private Object history(User u) {
        List<Order> list = new ArrayList<>();
        double bonuses = 0, discount = 0;
        for (Order o : orders) {
            if (o.user != u) continue;
            list.add(o);
            discount += o.full_discount;
            for (Payment pay : o.reservation_payments) if (BONUSES.equals(pay.name)) bonuses += pay.amount;
        }
        list.sort(Comparator.comparing((Order o) -> o.start).reversed());
        return map("list", list, "totalCount", list.size(), "totalPaidWithBonuses", bonuses, "totalDiscountReceived", discount);
    }

    private Order order(User u, int id) {
        return orders.stream().filter(o -> o.id == id && o.user == u).findFirst().orElseThrow(() -> new Err(404, "Unknown order"));
    }

    private static JsonObject params(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        JsonObject p = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        if (!body.startsWith("{")) decode(body, p);
        decode(ex.getRequestURI().getRawQuery(), p);
        return p;
    }

    private static void decode(String s, JsonObject p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.addProperty(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
    }

    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(JsonObject p, String key) {
        String value = str(p, key);
        if (value == null || value.isEmpty()) throw new Err(400, "Missing " + key);
        return value;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String zoned(LocalDateTime t) { return t.atZone(ZoneId.systemDefault()).format(ZONED); }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }
}
