/*
 * Stand-in for the restaurant's POS server, which is not to be had: a small local replacement the
 * kitchen display app (src/main/java) talks to, written from the app's side of the protocol. It
 * listens on 127.0.0.1 only.
 *
 * Run from the repository root (Java 17 single-file launch, Gson from the local Maven repository):
 *   java -cp ~/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar \
 *        stubs/pos-server/PosServer.java [--port 8990] [--udp-port 8990] [--pair-port 8978]
 *        [--http-port 8980] [--display 127.0.0.1:8988] [--data stubs/pos-server/data]
 *        [--log pos-server.log] [--peer-terminal STANDIN-PEER]
 *
 * TCP --port: messages are "<head>[NP]KEY[EQ]value...[EOM]", several per connection.
 *   GETDATALIST     -> POSTDATALIST with records PART*LIMIT .. PART*LIMIT+LIMIT-1 of the data file
 *                      of OBJECTTYPE (Base64 JSON array; Base64 gzip when COMPRESSIONSUPPORTED is 1),
 *                      or GETDATALISTFAILURE (ERRORID 1100) for a type without a data file.
 *   POSTMOBILEITEM  -> MOBILEITEMSYNCSUCCESS[EOM];  POSTMOBILEUSER -> MOBILEUSERSYNCSUCCESS[EOM];
 *   POSTFILEMESSAGE -> POSTFILECOMPLETED[EOM];
 *   anything else (SyncMessages "[NP]OPERATION[EQ]...", ADDMEKITCHEN, ...) -> MESSAGEOK.
 * UDP --udp-port: ADDMEKITCHEN announcements (the app sends them to its server address on 8988-8990).
 * UDP --pair-port: pairing (DeviceAuthenticationRequest JSON or SMARTRECON) is a sign-in service:
 *   always refused with ERROR602.
 * HTTP --http-port: the MyXD REST service (sign-in/activation): every request gets HTTP 401.
 *
 * Data files (--data): zones.json, users.json, server-settings.json, printers.json, stages.json,
 * areas.json, kitchen-items.json, families.json (JSON arrays, fields as pt.xd.xdmapi.entities reads
 * them); orders.json holds sample MobileKitchenOrders.
 *
 * Commands on standard input, one per line; orders go to --display as SyncMessages
 * (OBJECTTYPE XDPeople.Entities.MobileKitchenOrder), one connection each, answer MESSAGEOK:
 *   send <file>           each order of the JSON array as Create (TimeReceived 0 becomes the time
 *                         the order was first sent)
 *   update <file>         each order as Update
 *   delete <orderId>      the last version send/update sent of that order, as Delete
 *   peer-complete <file>  each order as a peer display completes it: Update with Status 1,
 *                         TimeFinished now, its positive lines, KdTerminalId --peer-terminal and a
 *                         fresh KdTrackingId/EventGroupId
 *   item <file>           each MobileKitchenItem of the array as Update (availability changes)
 *   quit                  (at the end of standard input, e.g. < /dev/null, it keeps serving)
 *
 * Log (--log): one JSON object per line, {"time":"<ISO instant>","kind":..., ...}; kinds:
 *   SyncMessage (operation, objectType, object), GETDATALIST (objectType, part, limit, compressed,
 *   answer, size, totalSize), POSTMOBILEITEM (userId, item, serverIdentifier), POSTMOBILEUSER
 *   (userId, user), POSTFILEMESSAGE (postTag, file), ADDMEKITCHEN (via, serverIdentifier,
 *   lastReceived), PAIRING (request, answer), HTTP (method, path, status), SENT (operation,
 *   objectType, id, answer), OTHER (head, via).
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.zip.GZIPOutputStream;

public class PosServer {
    static final String LOCAL = "127.0.0.1";
    static final Map<String, String> DATA_FILES = Map.of(
            "MobileBoardZone", "zones.json", "MobileUser", "users.json",
            "MobileServerSettings", "server-settings.json", "ProductionPrinter", "printers.json",
            "ProductionStage", "stages.json", "ProductionArea", "areas.json",
            "MobileKitchenItem", "kitchen-items.json", "MobileItemFamily", "families.json");

    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    static final Map<Integer, JsonObject> sentOrders = new HashMap<>();
    static Path dataDir;
    static PrintWriter log;
    static String displayHost;
    static int displayPort;
    static String peerTerminal;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        int port = Integer.parseInt(opt.getOrDefault("port", "8990"));
        int udpPort = Integer.parseInt(opt.getOrDefault("udp-port", String.valueOf(port)));
        int pairPort = Integer.parseInt(opt.getOrDefault("pair-port", "8978"));
        int httpPort = Integer.parseInt(opt.getOrDefault("http-port", "8980"));
        String[] display = opt.getOrDefault("display", "127.0.0.1:8988").split(":");
        displayHost = display[0];
        displayPort = Integer.parseInt(display[1]);
        dataDir = Paths.get(opt.getOrDefault("data", "stubs/pos-server/data"));
        peerTerminal = opt.getOrDefault("peer-terminal", "STANDIN-PEER");
        log = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(opt.getOrDefault("log", "pos-server.log"), true), StandardCharsets.UTF_8), true);

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(LOCAL));
        daemon(() -> { while (true) { Socket s = server.accept(); daemon(() -> serveConnection(s)); } });
        DatagramSocket addMe = new DatagramSocket(new InetSocketAddress(LOCAL, udpPort));
        daemon(() -> udpLoop(addMe, false));
        DatagramSocket pairing = new DatagramSocket(new InetSocketAddress(LOCAL, pairPort));
        daemon(() -> udpLoop(pairing, true));
        HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, httpPort), 0);
        http.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            record("HTTP", "method", exchange.getRequestMethod(), "path", exchange.getRequestURI().toString(), "status", 401);
            byte[] body = "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        System.out.printf("POS stand-in: tcp %s:%d, udp %d, pairing udp %d, http %d, display %s:%d%n",
                LOCAL, port, udpPort, pairPort, httpPort, displayHost, displayPort);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] cmd = line.trim().split("\\s+", 2);
            try {
                switch (cmd[0]) {
                    case "" -> { }
                    case "quit" -> System.exit(0);
                    case "send" -> forEach(cmd[1], o -> sendOrder("Create", remember(stampReceived(o))));
                    case "update" -> forEach(cmd[1], o -> sendOrder("Update", remember(stampReceived(o))));
                    case "peer-complete" -> forEach(cmd[1], o -> sendOrder("Update", peerCompleted(stampReceived(o))));
                    case "delete" -> {
                        JsonObject order = sentOrders.get(Integer.parseInt(cmd[1]));
                        if (order == null) System.out.println("no order " + cmd[1] + " was sent");
                        else sendOrder("Delete", order);
                    }
                    case "item" -> forEach(cmd[1], o -> send("Update", "XDPeople.Entities.MobileKitchenItem", o, o.get("id").getAsString()));
                    default -> System.out.println("unknown command: " + line);
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        // Without standard input (e.g. started with < /dev/null) it keeps serving until killed.
        Thread.currentThread().join();
    }

    interface Job { void run() throws Exception; }

    static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Exception e) { System.err.println("POS stand-in: " + e); }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---- TCP: messages from the app ----

    static void serveConnection(Socket socket) throws IOException {
        try (socket) {
            Reader reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[32768];
            int n;
            while ((n = reader.read(chunk)) > 0) {
                buffer.append(chunk, 0, n);
                int end;
                while ((end = buffer.indexOf("[EOM]")) >= 0) {
                    String message = buffer.substring(0, end);
                    buffer.delete(0, end + 5);
                    out.write(answer(message).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }
    }

    static String answer(String message) throws IOException {
        String[] pieces = message.split("\\[NP\\]", -1);
        String head = pieces[0];
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = 1; i < pieces.length; i++) {
            int eq = pieces[i].indexOf("[EQ]");
            if (eq > 0) p.putIfAbsent(pieces[i].substring(0, eq), pieces[i].substring(eq + 4));
        }
        if (head.startsWith("OPERATION[EQ]")) p.putIfAbsent("OPERATION", head.substring(13));
        if (p.containsKey("OPERATION")) {
            record("SyncMessage", "operation", p.get("OPERATION"), "objectType", p.get("OBJECTTYPE"),
                    "object", json(decode(p.getOrDefault("OBJECT", ""))));
            return "MESSAGEOK";
        }
        switch (head) {
            case "GETDATALIST": return dataList(p);
            case "POSTMOBILEITEM":
                record("POSTMOBILEITEM", "userId", p.get("USERID"), "item", json(decode(p.getOrDefault("MOBILEITEM", ""))),
                        "serverIdentifier", json(decode(p.getOrDefault("SERVERIDENTIFIER", ""))));
                return "MOBILEITEMSYNCSUCCESS[EOM]";
            case "POSTMOBILEUSER":
                record("POSTMOBILEUSER", "userId", p.get("USERID"), "user", json(decode(p.getOrDefault("MOBILEUSER", ""))));
                return "MOBILEUSERSYNCSUCCESS[EOM]";
            case "POSTFILEMESSAGE":
                record("POSTFILEMESSAGE", "postTag", p.get("POSTTAG"), "file", json(decode(p.getOrDefault("FILE", ""))));
                return "POSTFILECOMPLETED[EOM]";
            case "ADDMEKITCHEN": addMeKitchen(p, "tcp"); return "MESSAGEOK";
            default: record("OTHER", "head", head, "via", "tcp"); return "MESSAGEOK";
        }
    }

    static String dataList(Map<String, String> p) throws IOException {
        String objectType = p.getOrDefault("OBJECTTYPE", "");
        int part = Integer.parseInt(p.getOrDefault("PART", "0"));
        int limit = Integer.parseInt(p.getOrDefault("LIMIT", "5000"));
        boolean compressed = !"0".equals(p.getOrDefault("COMPRESSIONSUPPORTED", "0"));
        String file = DATA_FILES.get(objectType.substring(objectType.lastIndexOf('.') + 1));
        if (file == null || !Files.exists(dataDir.resolve(file))) {
            record("GETDATALIST", "objectType", objectType, "part", part, "limit", limit, "compressed", compressed,
                    "answer", "GETDATALISTFAILURE");
            return "GETDATALISTFAILURE[NP]ERRORID[EQ]1100[NP]ERRORDESCRIPTION[EQ]"
                    + encode(("No data for object type " + objectType).getBytes(StandardCharsets.UTF_8)) + "[EOM]";
        }
        JsonArray all = JsonParser.parseString(Files.readString(dataDir.resolve(file))).getAsJsonArray();
        JsonArray page = new JsonArray();
        for (int i = part * limit; i < all.size() && i < (part + 1) * limit; i++) page.add(all.get(i));
        byte[] bytes = page.toString().getBytes(StandardCharsets.UTF_8);
        if (compressed) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(gz)) { zip.write(bytes); }
            bytes = gz.toByteArray();
        }
        record("GETDATALIST", "objectType", objectType, "part", part, "limit", limit, "compressed", compressed,
                "answer", "POSTDATALIST", "size", page.size(), "totalSize", all.size());
        return "POSTDATALIST[NP]PROTOCOLVERSION[EQ]1[NP]OBJECTTYPE[EQ]" + objectType + "[NP]PART[EQ]" + part
                + "[NP]LIMIT[EQ]" + limit + "[NP]SIZE[EQ]" + page.size() + "[NP]TOTALSIZE[EQ]" + all.size()
                + "[NP]OBJECTISCOMPRESSED[EQ]" + (compressed ? 1 : 0) + "[NP]OBJECT[EQ]" + encode(bytes) + "[EOM]";
    }

    static void addMeKitchen(Map<String, String> p, String via) {
        record("ADDMEKITCHEN", "via", via, "serverIdentifier", json(decode(p.getOrDefault("SERVERIDENTIFIER", ""))),
                "lastReceived", p.get("LASTRECEIVED"));
    }

    // ---- UDP: ADDMEKITCHEN and the refused pairing ----

    static void udpLoop(DatagramSocket socket, boolean pairing) throws IOException {
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            String via = "udp:" + socket.getLocalPort();
            if (pairing) {
                String body = text.replace("[EOM]", "");
                JsonElement request;
                if (body.startsWith("SMARTRECON")) {
                    request = json("\"SMARTRECON\"");
                } else {
                    request = json(body);
                    // The authorization code is a credential: it is not written to the log.
                    if (request.isJsonObject()) request.getAsJsonObject().remove("authorizationCode");
                }
                record("PAIRING", "request", request, "answer", "ERROR602");
                byte[] refusal = "ERROR602".getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(refusal, refusal.length, packet.getSocketAddress()));
            } else if (text.startsWith("ADDMEKITCHEN")) {
                Map<String, String> p = new HashMap<>();
                for (String piece : text.replace("[EOM]", "").split("\\[NP\\]")) {
                    int eq = piece.indexOf("[EQ]");
                    if (eq > 0) p.put(piece.substring(0, eq), piece.substring(eq + 4));
                }
                addMeKitchen(p, via);
            } else {
                record("OTHER", "head", text.split("\\[NP\\]", 2)[0], "via", via);
            }
        }
    }

    // ---- Sending to the display ----

    interface OrderAction { void apply(JsonObject order) throws IOException; }

    static void forEach(String file, OrderAction action) throws IOException {
        for (JsonElement e : JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonArray())
            action.apply(e.getAsJsonObject());
    }

    /** TimeReceived 0 in a file becomes the time this order was first sent, else now. */
    static JsonObject stampReceived(JsonObject order) {
        if (!order.has("TimeReceived") || order.get("TimeReceived").getAsLong() == 0) {
            JsonObject earlier = sentOrders.get(order.get("OrderId").getAsInt());
            order.addProperty("TimeReceived", earlier != null
                    ? earlier.get("TimeReceived").getAsLong() : System.currentTimeMillis());
        }
        return order;
    }

    static JsonObject remember(JsonObject order) {
        sentOrders.put(order.get("OrderId").getAsInt(), order);
        return order;
    }

    static JsonObject peerCompleted(JsonObject order) {
        JsonObject done = order.deepCopy();
        done.addProperty("Status", 1);
        done.addProperty("TimeFinished", System.currentTimeMillis());
        done.addProperty("KdTerminalId", peerTerminal);
        done.addProperty("KdTrackingId", UUID.randomUUID().toString());
        done.addProperty("EventGroupId", UUID.randomUUID().toString());
        done.addProperty("EventSequenceId", 0);
        JsonArray lines = new JsonArray();
        if (order.has("Content"))
            for (JsonElement line : order.getAsJsonArray("Content"))
                if (line.getAsJsonObject().get("Quantity").getAsDouble() > 0) lines.add(line);
        done.add("Content", lines);
        return done;
    }

    static void sendOrder(String operation, JsonObject order) throws IOException {
        send(operation, "XDPeople.Entities.MobileKitchenOrder", order, order.get("OrderId").getAsString());
    }

    static void send(String operation, String objectType, JsonObject object, String id) throws IOException {
        String message = "[NP]OPERATION[EQ]" + operation + "[NP]PROTOCOLVERSION[EQ]1[NP]OBJECT[EQ]"
                + encode(gson.toJson(object).getBytes(StandardCharsets.UTF_8)) + "[NP]OBJECTTYPE[EQ]" + objectType
                + "[NP]MESSAGETYPE[EQ]XDPeople.Entities.SyncMessage[NP]MESSAGEID[EQ]" + UUID.randomUUID() + "[EOM]";
        String reply;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(displayHost, displayPort), 5000);
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            byte[] buf = new byte[64];
            int n = socket.getInputStream().read(buf);
            reply = n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8) : "(no answer)";
        } catch (IOException e) {
            reply = "(" + e.getMessage() + ")";
        }
        record("SENT", "operation", operation, "objectType", objectType, "id", id, "answer", reply);
        System.out.println(operation + " " + objectType + " " + id + " -> " + reply);
    }

    // ---- helpers ----

    static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The app's own Base64 (android DEFAULT) breaks lines every 76 characters: the MIME decoder reads both. */
    static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return base64;
        }
    }

    static JsonElement json(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (Exception notJson) {
            return gson.toJsonTree(text);
        }
    }

    static synchronized void record(String kind, Object... fields) {
        JsonObject entry = new JsonObject();
        entry.addProperty("time", Instant.now().toString());
        entry.addProperty("kind", kind);
        for (int i = 0; i + 1 < fields.length; i += 2)
            entry.add((String) fields[i], fields[i + 1] instanceof JsonElement e ? e : gson.toJsonTree(fields[i + 1]));
        log.println(gson.toJson(entry));
        if (!kind.equals("SENT")) System.out.println("received " + kind);
    }
}
