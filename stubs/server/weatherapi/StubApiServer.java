/*
 * Stand-in for the weather backend (the api.*, backend.*, push.* and photo hosts the app calls), which
 * cannot be had. A plain local HTTP server: it answers every path the app calls from the small data set in
 * data.json next to this file, working out locations, forecasts, alert filters and article pages from it.
 * start() points the app's setting app.http.server at it, so every API request comes here; the image URLs in
 * its answers point at it too.
 */
package weatherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubApiServer {
    /**
     * Indexed by a town's code, and in the weekly forecast by (code + i) modulo its length, so
     * codes in data.json must lie in 0..16; any other value throws ArrayIndexOutOfBoundsException,
     * and handle catches only JSONException.
     */
    private static final String[] DESCRIPTIONS = {"晴天", "晴時多雲", "多雲時晴", "多雲", "多雲時陰", "多雲時陰短暫雨",
            "多雲短暫雨", "陰天", "陰時多雲", "陰時多雲短暫雨", "陰短暫雨", "短暫雨", "有雨", "晴午後短暫陣雨", "午後短暫陣雨", "陣雨",
            "陣雨或雷雨"};
    /**
     * Static, so there is one server per class loader; start() makes it on the first call and
     * hands back the same one after that.
     */
    private static StubApiServer running;

    private final HttpServer server;
    /**
     * Parsed once from data.json and only read afterwards: every answer is derived from it, and
     * the methods that add fields to its entries put them on copies, so requests do not change it.
     */
    private final JSONObject data;
    /** Every request as "METHOD /path?query", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Push registrations received: the query parameters of each /register call. */
    public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Paths answered with 500, to try the app's error paths. */
    public final List<String> failing = Collections.synchronizedList(new ArrayList<String>());
    /** Paths answered with a fixed body instead (e.g. another version, or text that is not JSON). */
    public final Map<String, String> replies = Collections.synchronizedMap(new HashMap<String, String>());

    private StubApiServer() throws IOException, JSONException {
        // The path is relative, so it resolves against the working directory, which must be the
        // folder holding stubs/; a missing or malformed file makes the constructor, and so
        // start(), throw.
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/weatherapi/data.json")),
                StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // One context on "/" receives every path, and handle does all the routing; with no
        // executor set, the JDK runs each exchange on the server's own thread, one at a time,
        // while tests read the synchronized lists from theirs.
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once per class loader and points the app at it through its setting
     * app.http.server (a system property of this JVM).
     */
    public static synchronized StubApiServer start() throws IOException, JSONException {
        if (running == null) {
            running = new StubApiServer();
        }
        // Each Robolectric sandbox (class loader) has its own server, but system properties are
        // JVM-wide: point the setting back at this sandbox's server whenever a test starts here.
        System.setProperty("app.http.server", running.url("").replaceFirst("/$", ""));
        // Clearing on every start keeps the failures, fixed replies and recorded requests of an
        // earlier test from reaching the next one.
        running.requests.clear();
        running.registrations.clear();
        running.failing.clear();
        running.replies.clear();
        return running;
    }

    /** The full URL of a path on this server, as the images in its answers use. */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // Dropping the leading slash gives the key used by failing, replies and answer: "/version"
        // becomes "version", and the root gives "", which answer maps to 404.
        String path = uri.getPath().substring(1);
        Map<String, String> params = parse(uri.getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            // Form fields of a POST body are merged over the query, so on a duplicate key the body
            // wins; parse returns a new HashMap, which is what lets putAll work here.
            params.putAll(parse(new String(readAll(exchange), StandardCharsets.UTF_8)));
        }
        // Recorded before any routing, so requests answered with 500 or 404 are listed too; the
        // query is kept raw, not decoded.
        requests.add(exchange.getRequestMethod() + " /" + path
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        try {
            // A failing path takes precedence over a fixed reply, which takes precedence over the
            // .png images, which take precedence over generated answers; matching uses the path
            // alone, without the query.
            if (failing.contains(path)) {
                reply(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            } else if (replies.containsKey(path)) {
                reply(exchange, 200, "application/json", replies.get(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith(".png")) {
                reply(exchange, 200, "image/png", image(path));
            } else {
                // A null answer means an unknown path, town or article id, and it becomes 404.
                // Parameters that answer parses as numbers (lat, lng, id, page, count) must be
                // present and numeric; the NumberFormatException or NullPointerException thrown
                // otherwise is not turned into a reply here.
                Object body = answer(path, params);
                if (body == null) {
                    reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException e) {
            // A key missing from data.json, or a cities parameter that is not a JSON array, ends
            // here as 500 with the exception text as the body.
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns a JSONObject or JSONArray, which handle serialises with toString, or null for 404; p
     * holds the merged query and form fields.
     */
    private Object answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "version":
                return new JSONObject().put("version", data.getInt("version"));
            case "get_location_from_latlng": {
                // The nearest town always answers, however far away the point is, so any
                // coordinates give a place.
                JSONObject town = nearest(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")));
                return new JSONObject().put("city", town.getString("county")).put("area", town.getString("township"));
            }
            case "daily_weather_via_town": {
                JSONObject town = town(p.get("county"), p.get("township"));
                // If get_full_data is left out or has any value but "0", the answer is the full
                // one, with hourly and weekly forecasts.
                return town == null ? null : weather(town, p.get("date"), p.get("time"), !"0".equals(p.get("get_full_data")));
            }
            case "special_weather_alert":
                // Never null: a place with no alerts of its own still gets the global ones, or
                // else an empty array.
                return alerts(p.get("county"), p.get("township"), p.get("date"));
            case "get_multicity_temperature": {
                // cities is a JSON array of keys, each a county of exactly three characters
                // followed by its township; a key shorter than three characters throws
                // StringIndexOutOfBoundsException.
                JSONArray cities = new JSONArray(p.get("cities"));
                JSONArray result = new JSONArray();
                for (int i = 0; i < cities.length(); i++) {
                    String key = cities.getString(i);
                    JSONObject town = town(key.substring(0, 3), key.substring(3));
                    // An unknown key gives an empty object instead of being skipped, so each
                    // result stays at the same position as the key that asked for it.
                    result.put(town == null ? new JSONObject() : new JSONObject().put("city", town.getString("county"))
                            .put("area", town.getString("township")).put("temperature", town.getInt("temp"))
                            .put("photo", photo(town)));
                }
                return result;
            }
            case "uv_weekly": {
                JSONObject town = town(p.get("county"), p.get("township"));
                if (town == null) return null;
                JSONArray days = new JSONArray();
                Calendar day = Calendar.getInstance();
                // Six days from today. The offset (i % 3) - 1 runs -1, 0, +1 and repeats, with a
                // floor of 0, so a town with uv 0 gives 0, 0, 1, 0, 0, 1.
                for (int i = 0; i < 6; i++) {
                    days.put(new JSONObject().put("date", format("yyyy-MM-dd", day))
                            .put("uv", Math.max(0, town.getInt("uv") + (i % 3) - 1)));
                    day.add(Calendar.DATE, 1);
                }
                return days;
            }
            case "ad_percent":
            case "home_ad_percent":
            case "channel_ad_percent":
                // All three paths share the data set's one ads object, which is returned as it is.
                return data.getJSONObject("ads");
            case "channel":
                // Without an id, every channel is listed.
                return new JSONObject().put("data", channels(p.get("id")));
            case "article_list":
                return new JSONObject().put("data", articles(p.get("channel"), p.get("page"), p.get("count")));
            case "article":
                return article(Long.parseLong(p.get("id")));
            case "register":
                // p holds the query and body fields together; the reply is an empty object.
                registrations.add(p);
                return new JSONObject();
            default:
                return null;
        }
    }

    /**
     * Exact, case-sensitive match on both names; the first of any duplicates wins, and null means
     * the town is unknown.
     */
    private JSONObject town(String county, String township) throws JSONException {
        JSONArray towns = data.getJSONArray("towns");
        for (int i = 0; i < towns.length(); i++) {
            JSONObject t = towns.getJSONObject(i);
            if (t.getString("county").equals(county) && t.getString("township").equals(township)) return t;
        }
        return null;
    }

    private JSONObject nearest(double lat, double lng) throws JSONException {
        JSONArray towns = data.getJSONArray("towns");
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < towns.length(); i++) {
            JSONObject t = towns.getJSONObject(i);
            // Squared distance on raw degrees: only the order matters, so no square root is taken.
            // The strict < keeps the earlier town on a tie, and an empty list gives null.
            double d = Math.pow(t.getDouble("lat") - lat, 2) + Math.pow(t.getDouble("lng") - lng, 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = t;
            }
        }
        return best;
    }

    private JSONObject photo(JSONObject town) throws JSONException {
        String name = town.getString("county") + town.getString("township");
        // The image path is town, then the hex hash of county and township, then .png, so it
        // reaches image() and each town gets its own colour unless two names share a hash.
        return new JSONObject().put("url", url("town") + Integer.toHexString(name.hashCode()) + ".png")
                .put("photographer", "攝影社").put("description", name + "街景");
    }

    /** Weather of a town: the data set's current values, with forecasts worked out from them. */
    private JSONObject weather(JSONObject t, String date, String time, boolean full) throws JSONException {
        Calendar now = Calendar.getInstance();
        // time counts only when it is all digits; when it is absent or anything else, the current
        // hour is used.
        int hour = time != null && time.matches("\\d+") ? Integer.parseInt(time) : now.get(Calendar.HOUR_OF_DAY);
        // These, together with humidity, pm25, aqi, wind_dir_info, wind and wind_dir below, must
        // be in the town's entry; a missing one gives 500 through JSONException.
        int temp = t.getInt("temp"), code = t.getInt("code"), rain = t.getInt("rain"), uv = t.getInt("uv");
        // Fixed rules on the current values: for temp 30 and humidity 85, min_temp is 27, max_temp
        // 34 and body_feel_temp 32, and a temp of 28 or above picks the first body_feel text.
        // uv_info splits at 8 and 6. Digits and colons are literal in SimpleDateFormat patterns,
        // so sun_rise and sun_set are today's date with fixed times.
        JSONObject w = new JSONObject()
                .put("county", t.getString("county")).put("township", t.getString("township"))
                .put("photo", photo(t)).put("murmur", DESCRIPTIONS[code] + "，氣溫" + temp + "度")
                .put("murmur_link", "https://weather.example/" + t.getString("township"))
                .put("date", date == null || date.isEmpty() ? format("yyyy-MM-dd", now) : date).put("time", hour)
                .put("avg_temp", temp).put("min_temp", temp - 3).put("max_temp", temp + 4)
                .put("body_feel_temp", temp + (t.getInt("humidity") > 80 ? 2 : 0)).put("body_feel", temp >= 28 ? "悶熱" : "舒適")
                .put("weather_desc_short", DESCRIPTIONS[code]).put("weather_desc_long", DESCRIPTIONS[code] + "，降雨機率" + rain + "%")
                .put("weather_desc_code", code)
                .put("uv", uv).put("uv_info", uv >= 8 ? "過量級" : uv >= 6 ? "高量級" : "中量級").put("uv_remind", uv >= 8)
                .put("humidity", t.getInt("humidity"))
                .put("pm25", t.getInt("pm25")).put("pm25_info", t.getInt("pm25") >= 54 ? "不良" : "普通")
                .put("aqi", t.getInt("aqi")).put("aqi_info", t.getInt("aqi") > 100 ? "對敏感族群不健康" : "普通")
                .put("wind_dir_info", t.getInt("wind_dir_info")).put("wind_speed", String.valueOf(t.getInt("wind")))
                .put("wind_dir", t.getString("wind_dir")).put("rain_prob", String.valueOf(rain))
                .put("sun_rise", format("yyyy-MM-dd 06:30:00", now)).put("sun_set", format("yyyy-MM-dd 17:10:00", now))
                .put("air_remind", new JSONObject().put("air_remind_flag", t.getInt("aqi") > 100));
        JSONArray probs = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // Four entries three hours apart, starting at the asked hour, with the probability
            // rising by 10 and capped at 100: rain 80 at hour 22 gives 80 at 22, 90 at 1, 100 at 4
            // and 100 at 7.
            probs.put(new JSONObject().put("prob", String.valueOf(Math.min(100, rain + 10 * i))).put("time", (hour + 3 * i) % 24));
        }
        // The flag is set from 50 upwards.
        w.put("rainfall_remind", new JSONObject().put("prob", probs).put("rain_remind_flag", rain >= 50));
        if (full) {
            JSONArray hourly = new JSONArray();
            // A copy, so moving the slot leaves now unchanged for the weekly loop; the minutes are
            // kept, but HH:00 hides them.
            Calendar slot = (Calendar) now.clone();
            slot.set(Calendar.HOUR_OF_DAY, hour);
            // Eight slots three hours apart cover 24 hours. Starting at 22 gives 22 on day 0, then
            // 1, 4, 7, 10, 13, 16 and 19 on day 1. avg adds 2 for hours 9 to 15 and takes away 2
            // for hours up to 5.
            for (int i = 0, day = 0; i < 8; i++) {
                int h = slot.get(Calendar.HOUR_OF_DAY);
                // "date" is the day of the slot counted from today: 0 today, 1 tomorrow, 2 the day after
                hourly.put(new JSONObject().put("date", day).put("time", format("HH:00", slot))
                        .put("avg", temp + (h >= 9 && h <= 15 ? 2 : h <= 5 ? -2 : 0)).put("weather_desc", DESCRIPTIONS[code])
                        .put("weather_desc_code", code).put("rain_prob", rain));
                slot.add(Calendar.HOUR_OF_DAY, 3);
                // Landing on an hour below 3 after a three-hour step means midnight was crossed.
                if (slot.get(Calendar.HOUR_OF_DAY) < 3) day++;
            }
            JSONArray weekly = new JSONArray();
            Calendar day = (Calendar) now.clone();
            for (int i = 0; i < 7; i++) {
                // Codes run on from the town's code and wrap, so code 16 is followed by 0.
                // min_temp drops by 0 or 1 on alternate days, and max_temp by 0, 1 or 2 in turn.
                int c = (code + i) % DESCRIPTIONS.length;
                weekly.put(new JSONObject().put("date", format("yyyy-MM-dd", day)).put("min_temp", temp - 3 - i % 2)
                        .put("max_temp", temp + 4 - i % 3).put("weather_desc", DESCRIPTIONS[c])
                        .put("body_feeling", "舒適").put("weather_desc_code", c));
                day.add(Calendar.DATE, 1);
            }
            w.put("temperature_data", hourly).put("weekly_data", weekly);
        }
        return w;
    }

    /** Alerts for a place: its own plus the global ones, dated the asked day (today when none is asked). */
    private JSONArray alerts(String county, String township, String date) throws JSONException {
        // Only the date comes from the request; every alert gets the time 08:00.
        String day = date == null || date.isEmpty() ? format("yyyy-MM-dd", Calendar.getInstance()) : date;
        JSONArray all = data.getJSONArray("alerts"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            // global must be the number 1, and area must equal the county and township written
            // together.
            if (a.getInt("global") == 1 || a.getString("area").equals(county + township)) {
                // Copied through its text, so put changes the copy and not the data set; otherwise
                // the data set would keep the date of the last request.
                result.put(new JSONObject(a.toString()).put("date", day).put("time", "08:00"));
            }
        }
        return result;
    }

    private JSONArray channels(String id) throws JSONException {
        JSONArray all = data.getJSONArray("channels"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            int channelId = c.getInt("channel_id");
            // A given id keeps only that channel; an id that is not numeric throws
            // NumberFormatException.
            if (id != null && Integer.parseInt(id) != channelId) continue;
            // The count comes from an unpaged articles call for this channel; the two image paths
            // differ, so their colours differ.
            result.put(new JSONObject(c.toString()).put("article_total_count", articles(String.valueOf(channelId), null, null).length())
                    .put("profile_pic", url("channel") + channelId + "_profile.png")
                    .put("image", url("channel") + channelId + ".png"));
        }
        return result;
    }

    /** One page of articles (page from 1), newest first, of one channel, or of all for a channel <= 0. */
    private JSONArray articles(String channel, String page, String count) throws JSONException {
        JSONArray all = data.getJSONArray("articles");
        List<JSONObject> matching = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            // channel is parsed again for every article; null, 0 or a negative value matches all
            // of them.
            if (channel == null || Integer.parseInt(channel) <= 0 || a.getInt("channel_id") == Integer.parseInt(channel)) {
                // Each match is a copy that carries its image URL, such as article12.png, so
                // data.json stays as it is.
                matching.add(new JSONObject(a.toString()).put("image", url("article") + a.getLong("article_id") + ".png"));
            }
        }
        // Paging example: with 5 matches, page 2 and count 2, from is 2, giving items 2 and 3; a
        // page past the end gives an empty array. Without count, one page holds everything, so
        // only page 1 (or no page) returns anything.
        int size = count == null ? matching.size() : Integer.parseInt(count);
        int from = page == null ? 0 : (Integer.parseInt(page) - 1) * size;
        JSONArray result = new JSONArray();
        for (int i = from; i < Math.min(matching.size(), from + size); i++) result.put(matching.get(i));
        return result;
    }

    private JSONObject article(long id) throws JSONException {
        // Searches the full, unpaged list, so the article found carries its image URL; the scan is
        // linear, and an unknown id gives null.
        JSONArray all = articles(null, null, null);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("article_id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    /** A 16x16 image in a colour taken from its path, so different pictures differ. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        // Every pixel takes the low 24 bits of the path's hash as its RGB value; String.hashCode
        // is fixed by the language, so a path gets the same colour in every run.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, path.hashCode() & 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String format(String pattern, Calendar calendar) {
        // A new formatter is made for each call, since SimpleDateFormat keeps state between calls
        // and may not be shared across threads; it formats in the JVM's default time zone.
        return new SimpleDateFormat(pattern, Locale.TAIWAN).format(calendar.getTime());
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        // No query, or an empty body, gives an empty map, never null.
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            // Form decoding: + becomes a space, a pair without = maps to "", and a repeated key
            // keeps its last value, so a=1&b&a=2 gives a=2 and b="".
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream ends, holding the whole body in memory.
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // Headers must be set before this call. A zero-length body, such as an empty fixed reply,
        // makes the JDK server use chunked encoding, because 0 there means an unknown length.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream finishes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
