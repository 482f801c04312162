/*
 * Stand-in for the app's web service (R.string.baseurl + the ws* paths), which can't be had here.
 * A small HTTP server on this machine (the JDK's com.sun.net.httpserver and Gson), data in
 * memory. Every POST names its job with "flag" in a JSON body (the photo upload: in a multipart
 * body) and is answered as JSON: "status" (Success / Error, Available / Unavailable for the email
 * check), "msg" and, where the app reads it, "data" whose keys are the field names of
 * com.bravidor.model.*. User replies also carry data.link and data.permissions (the share flags,
 * "true" / "false", link among them). Uploaded photos are served back by GET /photos/<name>.
 *
 * Started once per JVM by start(baseUrl): a second start finds the port served and does nothing.
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=stub.server.WebServiceStub -Dexec.classpathScope=test
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebServiceStub {

    /** The user record's keys: UserModel's fields and the link. */
    private static final List<String> USER_KEYS = Arrays.asList("id", "user_id", "user_type", "username",
            "fname", "mname", "lname", "profile_photo", "email", "email_token", "email_act_status", "gender",
            "address_1", "address_2", "landmark", "state", "zipcode", "country", "contact_no", "dob",
            "company_name", "position", "occupation", "occ_address", "occ_contact", "device_id",
            "subscription_id", "product_id", "last_login_device", "last_login_time", "deleted", "updated",
            "dated", "link");
    /** What a user may set by registering or updating the profile. */
    private static final List<String> EDITABLE = Arrays.asList("fname", "mname", "lname", "email", "gender",
            "address_1", "address_2", "landmark", "state", "zipcode", "country", "contact_no", "dob",
            "company_name", "position", "occupation", "occ_address", "occ_contact", "link");
    /** The share flags (UserPermissionsModel's fields and the link). */
    private static final List<String> PERMISSIONS = Arrays.asList("company_name", "contact_no", "country",
            "dob", "email", "name", "occ_address", "position", "link");

    private static final class User {
        final JsonObject record = new JsonObject();
        final JsonObject permissions = new JsonObject();
        String password;
        /** Contacts: friend's user id to the device id they were met by, in meeting order. */
        final Map<String, String> contacts = new LinkedHashMap<>();
    }

    private static final class Photo {
        final byte[] bytes;
        final String type;

        Photo(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Each linked device id to the user who linked it last. */
    private final Map<String, String> deviceOwners = new HashMap<>();
    private final Map<String, Photo> photos = new HashMap<>();
    private int lastUserId = 0;
    private int lastPhoto = 0;

    /**
     * Serves baseUrl's host and port unless they are served already (an earlier start in this JVM,
     * in another class loader, or the server started alone). True when this call started it.
     */
    public static boolean start(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (BindException alreadyServed) {
            return false;
        }
        WebServiceStub service = new WebServiceStub();
        server.createContext("/", service::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "web-service-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return true;
    }

    /** Starts at the given base URL, else at R.string.baseurl read from the app's strings.xml. */
    public static void main(String[] args) throws IOException {
        String baseUrl = args.length > 0 ? args[0] : baseUrlFromResources();
        System.out.println((start(baseUrl) ? "web service stub listening at " : "already served: ") + baseUrl);
    }

    private static String baseUrlFromResources() throws IOException {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string name=\"baseurl\">([^<]+)</string>").matcher(strings);
        if (!m.find()) {
            throw new IOException("no baseurl in src/main/res/values/strings.xml");
        }
        return m.group(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/photos/")) {
                Photo photo;
                synchronized (this) {
                    photo = photos.get(path.substring("/photos/".length()));
                }
                if (photo == null) {
                    send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, photo.type, photo.bytes);
                }
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Photo> files = new HashMap<>();
            JsonObject request = type != null && type.startsWith("multipart/form-data")
                    ? Multipart.parse(body, type, files)
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject reply;
            synchronized (this) {
                reply = dispatch(request, files, "http://" + exchange.getRequestHeaders().getFirst("Host"));
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 200, "application/json; charset=utf-8",
                    error("Bad request: " + e).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject dispatch(JsonObject in, Map<String, Photo> files, String origin) {
        String flag = text(in, "flag");
        switch (flag) {
            case "checkusername":
                return checkUsername(in);
            case "userregister":
                return register(in);
            case "profile_photo":
                return uploadPhoto(in, files, origin);
            case "profilepermission":
                return savePermissions(in);
            case "userlogin":
                return login(in);
            case "forgetpassword":
                return forgetPassword(in);
            case "updateuser":
                return updateUser(in);
            case "getprofiledetails":
                return profileDetails(in);
            case "linkdevice":
                return linkDevice(in);
            case "registerdiscovery":
                return registerDiscovery(in);
            case "historydiscovery":
                return historyDiscovery(in);
            case "historydelete":
                return historyDelete(in);
            default:
                return error("Unknown flag: " + flag);
        }
    }

    private JsonObject checkUsername(JsonObject in) {
        String keyword = text(in, "keyword");
        boolean taken = findByEmail(keyword) != null || findByUsername(keyword) != null;
        JsonObject reply = new JsonObject();
        reply.addProperty("status", taken ? "Unavailable" : "Available");
        reply.addProperty("msg", taken ? keyword + " is already registered" : keyword + " is available");
        return reply;
    }

    private JsonObject register(JsonObject in) {
        String username = text(in, "username");
        String email = text(in, "email");
        if (username.isEmpty() || text(in, "password").isEmpty() || email.isEmpty()) {
            return error("Username, password and email are required");
        }
        if (findByUsername(username) != null) {
            return error("Username already exists");
        }
        if (findByEmail(email) != null) {
            return error("Email already exists");
        }
        User user = new User();
        for (String key : USER_KEYS) {
            user.record.addProperty(key, "");
        }
        for (String key : PERMISSIONS) {
            user.permissions.addProperty(key, "false");
        }
        String id = String.valueOf(++lastUserId);
        user.record.addProperty("id", id);
        user.record.addProperty("user_id", id);
        user.record.addProperty("user_type", "user");
        user.record.addProperty("username", username);
        user.record.addProperty("email_act_status", "1");
        user.record.addProperty("deleted", "0");
        user.record.addProperty("dated", now());
        copyEditable(in, user);
        user.password = text(in, "password");
        users.put(id, user);
        return success("Registration successful", userData(user));
    }

    private JsonObject uploadPhoto(JsonObject in, Map<String, Photo> files, String origin) {
        User user = users.get(text(in, "userid"));
        Photo photo = files.get("profile_photo");
        if (user == null) {
            return error("User not found");
        }
        if (photo == null || photo.bytes.length == 0) {
            return error("No photo received");
        }
        String name = user.record.get("id").getAsString() + "_" + (++lastPhoto) + ".jpg";
        photos.put(name, photo);
        user.record.addProperty("profile_photo", origin + "/photos/" + name);
        user.record.addProperty("updated", now());
        JsonObject data = new JsonObject();
        data.add("profile_photo", user.record.get("profile_photo"));
        return success("Profile photo updated", data);
    }

    private JsonObject savePermissions(JsonObject in) {
        User user = users.get(text(in, "userid"));
        if (user == null) {
            return error("User not found");
        }
        for (String key : PERMISSIONS) {
            if (in.has(key)) {
                user.permissions.addProperty(key, String.valueOf(Boolean.parseBoolean(text(in, key))));
            }
        }
        return success("Permissions saved", null);
    }

    private JsonObject login(JsonObject in) {
        String name = text(in, "username");
        User user = findByUsername(name) != null ? findByUsername(name) : findByEmail(name);
        if (user == null || !user.password.equals(text(in, "password"))) {
            return error("Invalid username or password");
        }
        user.record.addProperty("last_login_time", now());
        return success("Login successful", userData(user));
    }

    private JsonObject forgetPassword(JsonObject in) {
        String email = text(in, "email");
        if (findByEmail(email) == null) {
            return error("No account is registered with " + email);
        }
        return success("A password reset link has been sent to " + email, null);
    }

    private JsonObject updateUser(JsonObject in) {
        User user = users.get(text(in, "userid"));
        if (user == null) {
            return error("User not found");
        }
        User owner = in.has("email") ? findByEmail(text(in, "email")) : null;
        if (owner != null && owner != user) {
            return error("Email already exists");
        }
        copyEditable(in, user);
        user.record.addProperty("updated", now());
        return success("Profile updated", userData(user));
    }

    private JsonObject profileDetails(JsonObject in) {
        User user = users.get(text(in, "userid"));
        return user == null ? error("User not found") : success("Profile details", userData(user));
    }

    private JsonObject linkDevice(JsonObject in) {
        User user = users.get(text(in, "userid"));
        String deviceId = text(in, "device_id");
        if (user == null) {
            return error("User not found");
        }
        if (deviceId.isEmpty()) {
            return error("No device id");
        }
        deviceOwners.put(deviceId, user.record.get("id").getAsString());
        user.record.addProperty("device_id", deviceId);
        return success("Device linked", null);
    }

    private JsonObject registerDiscovery(JsonObject in) {
        User user = users.get(text(in, "userid"));
        if (user == null) {
            return error("User not found");
        }
        int found = 0;
        JsonElement ids = in.get("device_id");
        for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
            String owner = deviceOwners.get(id.getAsString());
            if (owner != null && !owner.equals(user.record.get("id").getAsString())) {
                user.contacts.put(owner, id.getAsString());
                found++;
            }
        }
        return success(found + " contact(s) found", null);
    }

    /** The sender's contacts, each with only the name, email and number that the friend shares. */
    private JsonObject historyDiscovery(JsonObject in) {
        User user = users.get(text(in, "userid"));
        if (user == null) {
            return error("User not found");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> contact : user.contacts.entrySet()) {
            User friend = users.get(contact.getKey());
            JsonObject row = new JsonObject();
            row.addProperty("frd_id", contact.getKey());
            row.addProperty("fname", shared(friend, "name", "fname"));
            row.addProperty("lname", shared(friend, "name", "lname"));
            row.addProperty("email", shared(friend, "email", "email"));
            row.addProperty("profile_photo", friend.record.get("profile_photo").getAsString());
            row.addProperty("contact_no", shared(friend, "contact_no", "contact_no"));
            row.addProperty("device_id", contact.getValue());
            list.add(row);
        }
        return success(list.size() + " contact(s)", list);
    }

    private JsonObject historyDelete(JsonObject in) {
        User user = users.get(text(in, "userid"));
        if (user == null) {
            return error("User not found");
        }
        String deviceId = text(in, "device_id");
        boolean removed = false;
        for (Iterator<String> it = user.contacts.values().iterator(); it.hasNext(); ) {
            if (it.next().equals(deviceId)) {
                it.remove();
                removed = true;
            }
        }
        return removed ? success("Contact deleted", null) : error("No contact with device " + deviceId);
    }

    private static String shared(User friend, String permission, String key) {
        return "true".equals(friend.permissions.get(permission).getAsString())
                ? friend.record.get(key).getAsString() : "";
    }

    private static void copyEditable(JsonObject in, User user) {
        for (String key : EDITABLE) {
            if (in.has(key)) {
                user.record.addProperty(key, text(in, key));
            }
        }
    }

    private static JsonObject userData(User user) {
        JsonObject data = user.record.deepCopy();
        data.add("permissions", user.permissions.deepCopy());
        return data;
    }

    private User findByUsername(String username) {
        for (User user : users.values()) {
            if (user.record.get("username").getAsString().equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    private User findByEmail(String email) {
        for (User user : users.values()) {
            if (user.record.get("email").getAsString().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static String text(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JsonObject success(String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "Success");
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    /** The app shows "msg", except the permission screens, which show the value under "Error". */
    private static JsonObject error(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "Error");
        reply.addProperty("msg", msg);
        reply.addProperty("Error", msg);
        return reply;
    }

    /** A multipart/form-data body: text parts into a JsonObject, file parts into files. */
    private static final class Multipart {

        static JsonObject parse(byte[] body, String contentType, Map<String, Photo> files) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!b.find()) {
                throw new IllegalArgumentException("multipart body without boundary");
            }
            byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            JsonObject fields = new JsonObject();
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int partStart = start + delimiter.length;
                if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                    break;
                }
                partStart += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, partStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the delimiter
                String name = header(headers, "name=\"([^\"]*)\"");
                if (headers.contains("filename=")) {
                    String type = header(headers, "(?i)Content-Type:\\s*(\\S+)");
                    files.put(name, new Photo(content, type.isEmpty() ? "application/octet-stream" : type));
                } else {
                    fields.addProperty(name, new String(content, StandardCharsets.UTF_8));
                }
                start = next;
            }
            return fields;
        }

        private static String header(String headers, String regex) {
            Matcher m = Pattern.compile(regex).matcher(headers);
            return m.find() ? m.group(1) : "";
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
