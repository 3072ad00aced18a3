// Stand-in, not part of the app: a small working replacement of the guard web service
// (https://guardservice.example/webservices/) and of Google's Maps web services, started in-process
// on a loopback port by the tests and by the app's start command. It keeps real state in memory,
// seeded from stubs/server/seed.json, and answers from it. JDK only.
package guardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Replacement of the guard web service, served under /webservices/ in the JSON shapes the app's
 * models read, with Google's directions and geocode JSON under /maps/api/ (see {@link Maps}).
 * Success carries "status":"1" and failure "status":"0" with the reason under "msg"; the password
 * endpoints carry that flag under "success" (OTPResponse), and the incident report answers
 * "status":"success". Guards, positions, panic statuses, chats, uploads and reports live in memory;
 * the company, control room, ranks, terms, clients and their panics come from the seed file. Each
 * guard sees every seed panic and keeps its own accept/reject status for it. Uploaded files go to a
 * temporary folder and are served back under /webservices/uploads/.
 * <p>
 * {@link #start()} starts one server per class loader on 127.0.0.1 and points the system
 * properties "guardservice.url" and "googleapis.url" at it. The other public methods let tests
 * look at the service's side and play the other parties of a chat.
 */
public final class GuardService {

    private static final String PREFIX = "/webservices/";
    private static final String SEED = "stubs/server/seed.json";
    private static final int PAGE_SIZE = 5;
    private static final String PENDING = "2";
    private static final String ACCEPTED = "3";
    /**
     * The guard fields a reply carries (GuardResponse and GuardDetailsResponse keys).
     */
    private static final List<String> GUARD_KEYS = List.of("guard_id", "fname", "email", "mobile_code", "mobile",
            "country", "gender", "address", "cov_picture", "is_available", "id_number", "rank_id",
            "vehicle_make", "vehicle_model", "vehicle_reg_no", "vehicle_pic");
    private static final List<String> CLIENT_KEYS = List.of("fname", "cov_picture", "email", "mobile",
            "mobile_code", "gender", "country");

    private static GuardService sInstance;

    private final HttpServer mServer;
    private final String mRoot;
    private final Path mSeedFile;
    private final Path mUploads;
    private int mNextFile;
    private Integer mFailure;

    // Seeded state
    private String mCompanyId;
    private String mCompanyName;
    private Map<String, String> mControlRoom;
    private List<String> mControlRoomGreetings;
    private List<Map<String, String>> mRanks;
    private List<String> mTerms;
    private Map<String, Map<String, String>> mClients;
    private Map<String, List<String>> mClientGreetings;
    private List<Map<String, String>> mPanics;

    // Live state
    private final Map<String, Map<String, String>> mGuards = new LinkedHashMap<>();
    private final Map<String, String> mPanicStatus = new HashMap<>();
    private final Map<String, List<Map<String, String>>> mChats = new HashMap<>();
    private final List<Map<String, String>> mReports = new ArrayList<>();
    private int mNextGuardId;

    private GuardService(Path seedFile) throws IOException {
        mSeedFile = seedFile;
        mUploads = Files.createTempDirectory("guardservice-uploads");
        // The build hands every test JVM a free port in "guardservice.url", so the app's clients
        // point here whichever class loads them first; without it any free port is taken.
        String configured = System.getProperty("guardservice.url");
        int port = configured == null ? 0 : java.net.URI.create(configured).getPort();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Math.max(port, 0)), 0);
        mRoot = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        reset();
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "guardservice");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server, so a
        // daemon starter keeps the service from holding the JVM open once the tests or app end.
        Thread starter = new Thread(mServer::start, "guardservice-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    //region Public API

    /**
     * Starts the service once (later calls return the same instance), reading the seed from
     * stubs/server/seed.json under the working directory, and sets "guardservice.url" and
     * "googleapis.url". Set them before the app's REST clients load, as those read them once.
     */
    public static synchronized GuardService start() {
        if (sInstance == null) {
            try {
                sInstance = new GuardService(Paths.get(SEED));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("guardservice.url", sInstance.url());
        System.setProperty("googleapis.url", sInstance.mRoot);
        return sInstance;
    }

    /**
     * The guard service's base URL, e.g. http://127.0.0.1:40123/webservices/.
     */
    public String url() {
        return mRoot + PREFIX.substring(1);
    }

    /**
     * Makes every request fail the way a broken server or network does, until called with null: a
     * positive HTTP code is answered with no body; 0 drops the connection unanswered.
     */
    public synchronized void failRequests(Integer code) {
        mFailure = code;
    }

    /**
     * Forgets every guard, status, message, report and upload reference, and reloads the seed.
     */
    public synchronized void reset() {
        Map<String, Object> seed;
        try {
            seed = map(Json.parse(Files.readString(mSeedFile, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the seed " + mSeedFile.toAbsolutePath(), e);
        }
        mGuards.clear();
        mPanicStatus.clear();
        mChats.clear();
        mReports.clear();
        mNextGuardId = 101;
        Map<String, String> company = strings(seed.get("company"));
        mCompanyId = company.get("company_id");
        mCompanyName = company.get("name");
        Map<String, Object> controlRoom = map(seed.get("control_room"));
        mControlRoomGreetings = list(controlRoom.remove("messages")).stream().map(String::valueOf).toList();
        mControlRoom = strings(controlRoom);
        mRanks = list(seed.get("ranks")).stream().map(GuardService::strings).toList();
        mTerms = list(seed.get("terms")).stream().map(String::valueOf).toList();
        mClients = new LinkedHashMap<>();
        mClientGreetings = new HashMap<>();
        for (Object item : list(seed.get("clients"))) {
            Map<String, Object> client = map(item);
            List<String> greetings = list(client.remove("messages")).stream().map(String::valueOf).toList();
            Map<String, String> fields = strings(client);
            mClients.put(fields.get("client_id"), fields);
            mClientGreetings.put(fields.get("client_id"), greetings);
        }
        List<Map<String, String>> panics = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Object item : list(seed.get("panics"))) {
            Map<String, String> panic = strings(item);
            if (!mClients.containsKey(panic.get("client_id"))) {
                throw new IllegalStateException("Seed panic " + panic.get("panic_id") + " names no known client");
            }
            long minutesAgo = Long.parseLong(panic.remove("minutes_ago"));
            panic.put("created_at", format.format(new Date(System.currentTimeMillis() - minutesAgo * 60_000)));
            panics.add(panic);
        }
        mPanics = panics;
        for (Object item : list(seed.get("guards"))) {
            Map<String, String> guard = strings(item);
            addGuard(guard.get("fname"), guard.get("email"), guard.get("password"), guard.get("mobile_code"),
                    guard.get("mobile"), guard.get("country"), "").putAll(guard);
        }
    }

    /**
     * A copy of a guard's stored fields (profile, vehicle, "is_available", "fcm_token",
     * "guard_lat", "guard_lng", "guard_address", "password"), or null for an unknown id.
     */
    public synchronized Map<String, String> guard(String guardId) {
        Map<String, String> guard = mGuards.get(guardId);
        return guard == null ? null : new LinkedHashMap<>(guard);
    }

    /**
     * The status of a panic for a guard: "2" pending, "3" accepted, "1" rejected, or the seed's.
     */
    public synchronized String panicStatus(String guardId, String panicId) {
        Map<String, String> panic = panic(panicId);
        return panic == null ? null : mPanicStatus.getOrDefault(guardId + "/" + panicId, panic.get("status"));
    }

    /**
     * Copies of the stored incident reports, oldest first, each with the fields as posted.
     */
    public synchronized List<Map<String, String>> incidentReports() {
        return mReports.stream().<Map<String, String>>map(LinkedHashMap::new).toList();
    }

    /**
     * Copies of the messages of a guard's chat with a client, or with the control room when
     * clientId is null. Keys: "from" (guard, controlroom or client), "text", "image" (a URL),
     * "time", "read".
     */
    public synchronized List<Map<String, String>> chat(String guardId, String clientId) {
        return chatOf(guardId, clientId).stream().<Map<String, String>>map(LinkedHashMap::new).toList();
    }

    /**
     * Plays the other side of a chat: the control room (clientId null) or the client writes to
     * the guard. A control room message stays unread until the guard opens that chat page.
     */
    public synchronized void receive(String guardId, String clientId, String text) {
        chatOf(guardId, clientId).add(message(clientId == null ? "controlroom" : "client", text, ""));
    }

    /**
     * The bytes of an uploaded file, given the URL the service answered with, or null.
     */
    public byte[] upload(String url) {
        String prefix = url() + "uploads/";
        if (!url.startsWith(prefix)) {
            return null;
        }
        Path file = uploadFile(url.substring(prefix.length()));
        try {
            return file == null ? null : Files.readAllBytes(file);
        } catch (IOException e) {
            return null;
        }
    }
    //endregion

    //region HTTP

    private record Reply(int code, String type, byte[] body, String location) {
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Integer failure;
        synchronized (this) {
            failure = mFailure;
        }
        if (failure != null) {
            if (failure > 0) {
                exchange.sendResponseHeaders(failure, -1);
            }
            exchange.close();
            return;
        }
        try {
            Form form = Form.read(exchange);
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), form);
            }
        } catch (RuntimeException e) {
            Reply error = json(answer(false, "Server error: " + e));
            reply = new Reply(500, error.type(), error.body(), null);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.location() != null) {
                exchange.getResponseHeaders().set("Location", reply.location());
            }
            exchange.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, Form form) throws IOException {
        switch (path) {
            // These routes pass on only origin and destination, or latlng, so any API key the
            // request carries is ignored here, unlike Google's Maps web services, which refuse a
            // request that has no valid key.
            case "/maps/api/directions/json":
                return json(Maps.directions(form.get("origin"), form.get("destination")));
            case "/maps/api/geocode/json":
                return json(Maps.geocode(form.get("latlng")));
            default:
        }
        if (!path.startsWith(PREFIX)) {
            return page(404, "Not found", "<p>No such page.</p>");
        }
        String route = path.substring(PREFIX.length()).replaceAll("/+$", "");
        if (route.startsWith("uploads/")) {
            Path file = uploadFile(route.substring("uploads/".length()));
            return file == null ? page(404, "Not found", "<p>No such file.</p>")
                    : new Reply(200, String.valueOf(URLConnection.guessContentTypeFromName(file.toString())),
                    Files.readAllBytes(file), null);
        }
        if (!form.get("company_id").equals(mCompanyId)) {
            return json(answer(false, "Unknown company"));
        }
        return switch (route) {
            case "guards/add" -> json(signUp(form));
            case "guardlogin" -> json(login(form));
            case "guardlogin/checkforgot_exist" -> json(forgotPasswordCheck(form));
            case "guardlogin/changepassword" -> json(changePassword(form));
            case "guards/logout" -> json(logout(form));
            case "guards/viewGuardProfile" -> json(profile(form));
            case "guards/edit" -> json(editProfile(form));
            case "guards/edit_guard_vehicle" -> json(editVehicle(form));
            case "guards/getranklist" -> json(ranks(form));
            case "guards/update_available" -> json(availability(form));
            case "guards/addGuardLatLng" -> json(syncLocation(form));
            case "panicalerts/getGuardPanicAlerts" -> json(panicList(form));
            case "panicalerts/getGuardallPanicAlerts" -> json(allPanics(form));
            case "panicalerts/updateAcceptRejectPanicAlerts" -> json(updatePanic(form));
            case "panicalerts/add_incident_report" -> json(incidentReport(form));
            case "common/get_controlroom_info" -> json(controlRoomInfo());
            case "chat/send_attachment_by_guard" -> json(attachment(form));
            case "chat/guardWithControlRoomChat", "chat/guardWithClientChat" -> chatPage(method, route, form);
            case "page/term" -> termsPage();
            default -> page(404, "Not found", "<p>No such page.</p>");
        };
    }

    private static Reply json(Map<String, Object> body) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply page(int code, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + html(title)
                + "</title><style>body{font-family:sans-serif;margin:0;padding:8px}.msg{margin:6px 0;padding:6px;"
                + "border-radius:6px;max-width:80%}.guard{background:#d7f0e0;margin-left:auto}.other{background:#eee}"
                + ".msg img{max-width:100%}.time{display:block;font-size:smaller;color:#777}"
                + "form{display:flex;gap:4px}form input{flex:1}</style></head><body><h1>" + html(title) + "</h1>"
                + body + "</body></html>";
        return new Reply(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Map<String, Object> answer(boolean ok, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", ok ? "1" : "0");
        reply.put("msg", msg);
        return reply;
    }
    //endregion

    //region Guards

    private Map<String, Object> signUp(Form form) {
        String email = form.get("email");
        String mobile = form.get("mobile");
        String dialCode = form.get("mobile_code");
        if (form.get("fname").isEmpty() || !email.contains("@") || form.get("password").isEmpty()
                || mobile.isEmpty() || dialCode.isEmpty()) {
            return answer(false, "Name, e-mail, password and mobile number are required");
        }
        if (guardByEmail(email) != null) {
            return answer(false, "This e-mail is already registered");
        }
        if (guardByMobile(dialCode, mobile) != null) {
            return answer(false, "This mobile number is already registered");
        }
        if (form.get("reg_type").equals("verify")) {
            return answer(true, "Details are available");
        }
        Map<String, String> guard = addGuard(form.get("fname"), email, form.get("password"), dialCode, mobile,
                form.get("country"), form.get("fcm_token"));
        return guardReply("Registration successful", guard);
    }

    private Map<String, Object> login(Form form) {
        Map<String, String> guard = guardByEmail(form.get("email"));
        if (guard == null) {
            return answer(false, "No account is registered with this e-mail");
        }
        if (!guard.get("password").equals(form.get("password"))) {
            return answer(false, "Wrong password");
        }
        guard.put("fcm_token", form.get("fcm_token"));
        return guardReply("Login successful", guard);
    }

    private Map<String, Object> forgotPasswordCheck(Form form) {
        Map<String, String> guard = guardByMobile(form.get("mobile_code"), form.get("mobile"));
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", guard == null ? "0" : "1");
        reply.put("msg", guard == null ? "No account is registered with this mobile number" : "Account found");
        reply.put("data", guard == null ? "" : guard.get("guard_id"));
        return reply;
    }

    private Map<String, Object> changePassword(Form form) {
        Map<String, String> guard = guardByMobile(form.get("mobile_code"), form.get("mobile"));
        boolean ok = guard != null && !form.get("password").isEmpty();
        if (ok) {
            guard.put("password", form.get("password"));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", ok ? "1" : "0");
        reply.put("msg", ok ? "Password changed" : guard == null
                ? "No account is registered with this mobile number" : "Enter a password");
        reply.put("data", "");
        return reply;
    }

    private Map<String, Object> logout(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        if (guard == null) {
            return answer(false, "Unknown guard");
        }
        guard.put("fcm_token", "");
        return answer(true, "Logged out");
    }

    private Map<String, Object> profile(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        return guard == null ? answer(false, "Unknown guard") : guardReply("", guard);
    }

    private Map<String, Object> editProfile(Form form) throws IOException {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        if (guard == null) {
            return answer(false, "Unknown guard");
        }
        if (form.get("fname").isEmpty() || form.get("mobile").isEmpty()) {
            return answer(false, "Name and mobile number are required");
        }
        Map<String, String> owner = guardByMobile(form.get("mobile_code"), form.get("mobile"));
        if (owner != null && owner != guard) {
            return answer(false, "This mobile number is already registered");
        }
        for (String key : List.of("id_number", "fname", "gender", "mobile_code", "mobile", "address", "country")) {
            guard.put(key, form.get(key));
        }
        if (form.files.containsKey("cov_picture")) {
            guard.put("cov_picture", store(form.files.get("cov_picture")));
        }
        return answer(true, "Profile updated");
    }

    private Map<String, Object> editVehicle(Form form) throws IOException {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        if (guard == null) {
            return answer(false, "Unknown guard");
        }
        for (String key : List.of("vehicle_make", "vehicle_model", "vehicle_reg_no")) {
            guard.put(key, form.get(key));
        }
        if (form.files.containsKey("vehicle_pic")) {
            guard.put("vehicle_pic", store(form.files.get("vehicle_pic")));
        }
        return answer(true, "Vehicle details updated");
    }

    private Map<String, Object> ranks(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        if (guard == null) {
            return answer(false, "Unknown guard");
        }
        List<Object> ranks = new ArrayList<>();
        for (Map<String, String> rank : mRanks) {
            Map<String, String> item = new LinkedHashMap<>(rank);
            item.put("is_rank", rank.get("rank_id").equals(guard.get("rank_id")) ? "1" : "0");
            ranks.add(item);
        }
        Map<String, Object> reply = answer(true, "");
        reply.put("data", ranks);
        return reply;
    }

    private Map<String, Object> availability(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        String available = form.get("is_available");
        if (guard == null || !(available.equals("0") || available.equals("1"))) {
            return answer(false, guard == null ? "Unknown guard" : "Availability must be 0 or 1");
        }
        guard.put("is_available", available);
        return answer(true, available.equals("1") ? "You are available" : "You are unavailable");
    }

    private Map<String, Object> syncLocation(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        double[] at = Maps.latLng(form.get("guard_lat") + "," + form.get("guard_lng"));
        if (guard == null || at == null) {
            return answer(false, guard == null ? "Unknown guard" : "Invalid position");
        }
        guard.put("guard_lat", String.valueOf(at[0]));
        guard.put("guard_lng", String.valueOf(at[1]));
        guard.put("guard_address", form.get("guard_address"));
        long unread = chatOf(guard.get("guard_id"), null).stream()
                .filter(m -> m.get("from").equals("controlroom") && m.get("read").equals("0")).count();
        Map<String, Object> reply = answer(true, "Location updated");
        reply.put("controlroom_unread_msg", String.valueOf(unread));
        reply.put("control_room_info", controlRoomJson());
        return reply;
    }

    private Map<String, String> addGuard(String name, String email, String password, String dialCode,
                                         String mobile, String country, String fcmToken) {
        Map<String, String> guard = new LinkedHashMap<>();
        String guardId = String.valueOf(mNextGuardId++);
        for (String key : GUARD_KEYS) {
            guard.put(key, "");
        }
        guard.put("guard_id", guardId);
        guard.put("fname", name);
        guard.put("email", email);
        guard.put("mobile_code", dialCode);
        guard.put("mobile", mobile);
        guard.put("country", country);
        guard.put("is_available", "1");
        guard.put("rank_id", mRanks.isEmpty() ? "" : mRanks.get(0).get("rank_id"));
        guard.put("password", password);
        guard.put("fcm_token", fcmToken);
        guard.put("guard_lat", "");
        guard.put("guard_lng", "");
        guard.put("guard_address", "");
        mGuards.put(guardId, guard);
        for (String text : mControlRoomGreetings) {
            receive(guardId, null, text);
        }
        mClientGreetings.forEach((clientId, texts) -> texts.forEach(text -> receive(guardId, clientId, text)));
        return guard;
    }

    private Map<String, Object> guardReply(String msg, Map<String, String> guard) {
        Map<String, Object> reply = answer(true, msg);
        for (String key : GUARD_KEYS) {
            reply.put(key, guard.get(key));
        }
        return reply;
    }

    private Map<String, String> guardByEmail(String email) {
        return mGuards.values().stream().filter(g -> g.get("email").equalsIgnoreCase(email.trim()))
                .findFirst().orElse(null);
    }

    /**
     * Compares digits only, leading zeros dropped, so "+27"/"082..." matches "27"/"82...".
     */
    private Map<String, String> guardByMobile(String dialCode, String mobile) {
        String wanted = digits(dialCode) + "/" + digits(mobile);
        return mGuards.values().stream()
                .filter(g -> (digits(g.get("mobile_code")) + "/" + digits(g.get("mobile"))).equals(wanted))
                .findFirst().orElse(null);
    }

    private static String digits(String text) {
        return text.replaceAll("\\D", "").replaceFirst("^0+", "");
    }
    //endregion

    //region Panics

    private Map<String, Object> panicList(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        String status = form.get("status");
        int page;
        try {
            page = Integer.parseInt(form.get("page"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (guard == null || !(status.equals(PENDING) || status.equals(ACCEPTED)) || page < 1) {
            return answer(false, guard == null ? "Unknown guard" : "Invalid status or page");
        }
        List<Map<String, Object>> panics = panicsOf(guard, status);
        if (form.get("sortorder").equalsIgnoreCase("desc")) {
            panics = new ArrayList<>(panics);
            Collections.reverse(panics);
        }
        int from = Math.min(panics.size(), (page - 1) * PAGE_SIZE);
        Map<String, Object> reply = answer(true, "");
        reply.put("data", new ArrayList<>(panics.subList(from, Math.min(panics.size(), from + PAGE_SIZE))));
        return reply;
    }

    private Map<String, Object> allPanics(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        if (guard == null) {
            return answer(false, "Unknown guard");
        }
        Map<String, Object> reply = answer(true, "");
        reply.put("pending", panicsOf(guard, PENDING));
        reply.put("accepted", panicsOf(guard, ACCEPTED));
        return reply;
    }

    private Map<String, Object> updatePanic(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        String panicId = form.get("panic_id");
        String status = form.get("status");
        if (guard == null || panic(panicId) == null) {
            return answer(false, guard == null ? "Unknown guard" : "Unknown panic");
        }
        if (!status.matches("[1-6]")) {
            return answer(false, "Invalid status");
        }
        String current = panicStatus(guard.get("guard_id"), panicId);
        if (current.matches("[456]")) {
            return answer(false, "This panic is already closed");
        }
        mPanicStatus.put(guard.get("guard_id") + "/" + panicId, status);
        return answer(true, switch (status) {
            case ACCEPTED -> "Panic request accepted";
            case "1" -> "Panic request rejected";
            default -> "Panic request updated";
        });
    }

    private Map<String, Object> incidentReport(Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        Map<String, Object> reply = new LinkedHashMap<>();
        if (guard == null || panic(form.get("panic_id")) == null) {
            reply.put("status", "0");
            reply.put("msg", guard == null ? "Unknown guard" : "Unknown panic");
            return reply;
        }
        Map<String, String> report = new LinkedHashMap<>(form.fields);
        report.remove("submit");
        report.remove("company_id");
        report.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        mReports.add(report);
        reply.put("status", "success");
        reply.put("msg", "Incident report submitted");
        return reply;
    }

    /**
     * The panics whose status for this guard is the given one, oldest first, as PanicRequest JSON.
     */
    private List<Map<String, Object>> panicsOf(Map<String, String> guard, String status) {
        String guardId = guard.get("guard_id");
        double[] position = Maps.latLng(guard.get("guard_lat") + "," + guard.get("guard_lng"));
        return mPanics.stream()
                .filter(p -> panicStatus(guardId, p.get("panic_id")).equals(status))
                .sorted(Comparator.comparing((Map<String, String> p) -> p.get("created_at"))
                        .thenComparing(p -> p.get("panic_id")))
                .map(panic -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    for (String key : List.of("panic_id", "client_id", "panic_type_id", "panic_type",
                            "panic_type_image", "panic_address", "created_at")) {
                        item.put(key, panic.get(key));
                    }
                    double lat = Double.parseDouble(panic.get("lat"));
                    double lng = Double.parseDouble(panic.get("lng"));
                    item.put("c_latlng", lat + "," + lng);
                    item.put("distance", position == null ? "-"
                            : Maps.distanceText(Maps.distanceMeters(position[0], position[1], lat, lng)));
                    item.put("status", status);
                    Map<String, String> client = mClients.get(panic.get("client_id"));
                    for (String key : CLIENT_KEYS) {
                        item.put(key, client.getOrDefault(key, ""));
                    }
                    return item;
                })
                .toList();
    }

    private Map<String, String> panic(String panicId) {
        return mPanics.stream().filter(p -> p.get("panic_id").equals(panicId)).findFirst().orElse(null);
    }
    //endregion

    //region Control room and chat

    private Map<String, Object> controlRoomInfo() {
        Map<String, Object> reply = answer(true, "");
        reply.put("control_room_info", controlRoomJson());
        return reply;
    }

    private Map<String, Object> controlRoomJson() {
        Map<String, Object> info = new LinkedHashMap<>();
        for (String key : List.of("control_room_id", "fname", "mobile_code", "mobile", "cov_picture")) {
            info.put(key, mControlRoom.getOrDefault(key, ""));
        }
        return info;
    }

    private Map<String, Object> attachment(Form form) throws IOException {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        Form.Upload file = form.files.get("attachment");
        boolean toControlRoom = form.fields.containsKey("control_room_user_id");
        String clientId = toControlRoom ? null : form.get("client_id");
        if (guard == null || file == null || file.bytes().length == 0) {
            return answer(false, guard == null ? "Unknown guard" : "No attachment");
        }
        if (toControlRoom ? !form.get("control_room_user_id").equals(mControlRoom.get("control_room_id"))
                : !mClients.containsKey(clientId)) {
            return answer(false, toControlRoom ? "Unknown control room" : "Unknown client");
        }
        chatOf(guard.get("guard_id"), clientId).add(message("guard", "", store(file)));
        return answer(true, "Attachment sent");
    }

    /**
     * GET shows the chat and, for the control room, marks its messages read; POST adds the
     * guard's "message" and sends the browser back to the page.
     */
    private Reply chatPage(String method, String route, Form form) {
        Map<String, String> guard = mGuards.get(form.get("guard_id"));
        boolean controlRoom = route.endsWith("ControlRoomChat");
        String clientId = controlRoom ? null : form.get("client_id");
        if (guard == null || (controlRoom ? !form.get("user_id").equals(mControlRoom.get("control_room_id"))
                : !mClients.containsKey(clientId))) {
            return page(404, "Chat", "<p>" + (guard == null ? "Unknown guard." : "Unknown chat.") + "</p>");
        }
        List<Map<String, String>> messages = chatOf(guard.get("guard_id"), clientId);
        if (method.equals("POST")) {
            if (!form.get("message").isEmpty()) {
                messages.add(message("guard", form.get("message"), ""));
            }
            String query = String.join("&", form.fields.entrySet().stream()
                    .filter(e -> !e.getKey().equals("message"))
                    .map(e -> encode(e.getKey()) + "=" + encode(e.getValue())).toList());
            return new Reply(303, "text/plain", new byte[0], url() + route + "?" + query);
        }
        StringBuilder body = new StringBuilder("<div id=\"messages\">");
        for (Map<String, String> m : messages) {
            m.put("read", "1");
            body.append("<div class=\"msg ").append(m.get("from").equals("guard") ? "guard" : "other").append("\">");
            if (!m.get("text").isEmpty()) {
                body.append("<p>").append(html(m.get("text"))).append("</p>");
            }
            if (!m.get("image").isEmpty()) {
                String js = m.get("image").replace("\\", "\\\\").replace("'", "\\'");
                body.append("<img src=\"").append(html(m.get("image"))).append("\" onclick=\"Android.handleimageClick('")
                        .append(html(js)).append("')\">");
            }
            body.append("<span class=\"time\">").append(html(m.get("time"))).append("</span></div>");
        }
        body.append("</div><form method=\"post\"><input name=\"message\" placeholder=\"Message\">")
                .append("<button type=\"submit\">Send</button>")
                .append("<button type=\"button\" id=\"attach\" onclick=\"Android.handleClick('')\">Attach</button></form>")
                // Like a live chat, the page reloads itself to show what arrived (attachments
                // included), unless the guard is typing.
                .append("<script>setInterval(function(){if(document.activeElement.name!=='message')")
                .append("location.reload()},5000)</script>");
        String title = controlRoom ? mControlRoom.get("fname") : mClients.get(clientId).get("fname");
        return page(200, title, body.toString());
    }

    private Reply termsPage() {
        StringBuilder body = new StringBuilder();
        for (String paragraph : mTerms) {
            body.append("<p>").append(html(paragraph)).append("</p>");
        }
        return page(200, mCompanyName + " - Terms and Conditions", body.toString());
    }

    private List<Map<String, String>> chatOf(String guardId, String clientId) {
        return mChats.computeIfAbsent(clientId == null ? "controlroom/" + guardId : "client/" + guardId + "/" + clientId,
                key -> new ArrayList<>());
    }

    private static Map<String, String> message(String from, String text, String image) {
        Map<String, String> message = new LinkedHashMap<>();
        message.put("from", from);
        message.put("text", text);
        message.put("image", image);
        message.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        message.put("read", from.equals("guard") ? "1" : "0");
        return message;
    }
    //endregion

    //region Files and helpers

    /**
     * Saves an upload under a fresh name and answers the URL that serves it back.
     */
    private String store(Form.Upload upload) throws IOException {
        String name = (++mNextFile) + "-" + upload.fileName().replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(mUploads.resolve(name), upload.bytes());
        return url() + "uploads/" + name;
    }

    private Path uploadFile(String name) {
        Path file = mUploads.resolve(name).normalize();
        return file.getParent().equals(mUploads) && Files.isRegularFile(file) ? file : null;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>) value);
    }

    private static List<?> list(Object value) {
        return value == null ? List.of() : (List<?>) value;
    }

    /**
     * A seed object with every value as text; whole numbers lose their ".0".
     */
    private static Map<String, String> strings(Object value) {
        Map<String, String> out = new LinkedHashMap<>();
        map(value).forEach((key, v) -> out.put(key, v instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15
                ? String.valueOf(d.longValue()) : String.valueOf(v == null ? "" : v)));
        return out;
    }
    //endregion
}
