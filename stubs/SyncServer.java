// A small working replacement of the app's sync server, for local use and tests.
// It is not the real server: it keeps plain text files and computes every reply from the request
// and the data it holds. Java 17, no dependencies.
//
// Run:  java stubs/SyncServer.java [port] [dataDir] [accountsFile]
//       defaults: 8765, target/sync-data, stubs/accounts.txt (paths relative to the working dir)
// The per-user data to download is read from the folder "users" beside the accounts file
// (stubs/users/<user>.txt). The phone reaches the stub unchanged through
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; it listens on 127.0.0.1 only.
// Days are local-midnight epoch seconds in this JVM's default time zone (-Duser.timezone=...),
// so run it with the same zone as the phone.
//
// Wire format (big-endian, UTF = u16 length + modified UTF-8), both bodies = IV(16) || AES-128-CBC/PKCS#7:
//   request:  UTF version; i8 n; n*UTF; i8 m; m*UTF; UTF user; UTF md5hex; UTF locale; i8 mode;
//             i8 nSections; nSections*{i8 id; i32 len; byte[len]}
//   response: UTF message; bool hasData; i8 nBlocks; nBlocks*{i8 type; i32 len; byte[len]}

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SyncServer {
    static final byte[] KEY = {0x1f, 0x2e, 0x3d, 0x4c, 0x5b, 0x6a, 0x79, (byte) 0x88,
            (byte) 0x97, (byte) 0xa6, (byte) 0xb5, (byte) 0xc4, (byte) 0xd3, (byte) 0xe2, (byte) 0xf1, 0x00};
    static final SecureRandom RANDOM = new SecureRandom();
    static Path dataDir, accountsFile, usersDir;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        dataDir = Paths.get(args.length > 1 ? args[1] : "target/sync-data");
        accountsFile = Paths.get(args.length > 2 ? args[2] : "stubs/accounts.txt");
        usersDir = accountsFile.toAbsolutePath().getParent().resolve("users");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SyncServer::handle);   // one dispatcher thread: requests run one at a time
        server.start();
        System.out.println("sync stub on 127.0.0.1:" + port + ", accounts " + accountsFile + ", users "
                + usersDir + ", data " + dataDir + ", zone " + ZoneId.systemDefault());
    }

    record Request(String version, String user, String md5, String locale, int mode, Map<Integer, byte[]> sections) {}
    record Reply(String message, boolean hasData, List<Integer> types, List<byte[]> blocks) {
        Reply(String message) { this(message, false, List.of(), List.of()); }
    }
    record Food(String name, int meal, List<int[]> parts, List<Float> grams) {}

    static void handle(HttpExchange ex) throws IOException {
        String user = "-", info;
        int status = 200;
        byte[] out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] plain;
            Request req;
            if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().endsWith("/servlets/DataManager")) {
                status = 404; info = "not the sync URL"; out = info.getBytes();
            } else if ((plain = crypt(false, body)) == null) {
                status = 400; info = "cannot decrypt " + body.length + " bytes"; out = info.getBytes();
            } else if ((req = parseRequest(plain)) == null) {
                status = 400; info = "malformed request"; out = info.getBytes();
            } else {
                user = req.user();
                Reply r = answer(req);
                info = "v" + req.version() + " mode " + req.mode() + " sections " + req.sections().keySet()
                        + " -> hasData " + r.hasData() + " blocks " + r.types() + " \"" + r.message().replace("\n", " / ") + "\"";
                out = crypt(true, encodeReply(r));
            }
        } catch (Exception e) {
            status = 500; info = "error " + e; out = info.getBytes();
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/octet-stream" : "text/plain");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
        System.out.println(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + ex.getRemoteAddress().getAddress().getHostAddress()
                + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " user " + user + " " + status + " " + info);
    }

    // ---- crypto: IV || AES-128-CBC with PKCS#7; null when the input cannot be decrypted
    static byte[] crypt(boolean encrypt, byte[] in) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(KEY, "AES");
            if (encrypt) {
                byte[] iv = new byte[16];
                RANDOM.nextBytes(iv);
                c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                byte[] ct = c.doFinal(in);
                byte[] msg = Arrays.copyOf(iv, 16 + ct.length);
                System.arraycopy(ct, 0, msg, 16, ct.length);
                return msg;
            }
            if (in.length < 32 || in.length % 16 != 0) return null;
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return c.doFinal(in, 16, in.length - 16);
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
    }

    // ---- request and reply encoding
    static Request parseRequest(byte[] b) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            String version = in.readUTF();
            for (int i = 0, n = in.readByte(); i < n; i++) in.readUTF();   // client ids ("M&W")
            for (int i = 0, n = in.readByte(); i < n; i++) in.readUTF();   // placeholders ("")
            String user = in.readUTF(), md5 = in.readUTF(), locale = in.readUTF();
            int mode = in.readByte(), n = in.readByte();
            Map<Integer, byte[]> sections = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                int id = in.readByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                sections.put(id, data);
            }
            return in.available() == 0 ? new Request(version, user, md5, locale, mode, sections) : null;
        } catch (IOException | NegativeArraySizeException e) {
            return null;
        }
    }

    static byte[] encodeReply(Reply r) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeUTF(r.message());
        out.writeBoolean(r.hasData());
        out.writeByte(r.blocks().size());
        for (int i = 0; i < r.blocks().size(); i++) {
            out.writeByte(r.types().get(i));
            out.writeInt(r.blocks().get(i).length);
            out.write(r.blocks().get(i));
        }
        return buf.toByteArray();
    }

    // ---- the three modes
    static Reply answer(Request req) throws IOException {
        if (!checkLogin(req.user(), req.md5())) return new Reply("Invalid username or password");
        Path dir = dataDir.resolve(req.user().replaceAll("[^A-Za-z0-9._-]", "_"));
        Files.createDirectories(dir);
        String stamp = "# received " + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS) + " from app version " + req.version() + "\n";
        if (req.mode() == 0) {
            if (req.sections().isEmpty()) return new Reply("Nothing to upload: the diaries are empty.");
            StringBuilder msg = new StringBuilder("Upload received:\n");
            for (Map.Entry<Integer, byte[]> s : req.sections().entrySet()) {
                List<String> lines = new ArrayList<>();
                String summary = decodeSection(s.getKey(), s.getValue(), lines);
                Files.writeString(dir.resolve("section-" + s.getKey() + ".txt"), stamp + "# " + summary + "\n" + String.join("\n", lines) + "\n");
                msg.append(summary).append("\n");
            }
            return new Reply(msg.toString());
        }
        if (req.mode() == 1) {
            List<Integer> types = new ArrayList<>();
            List<byte[]> blocks = new ArrayList<>();
            List<String> said = new ArrayList<>();
            buildDownload(readLines(usersDir.resolve(req.user() + ".txt")), types, blocks, said);
            if (blocks.isEmpty()) return new Reply("No plans or limits are held for " + req.user() + ".");
            return new Reply("Sent " + String.join(", ", said) + ".", true, types, blocks);
        }
        if (req.mode() == 2) {
            List<Food> phone = new ArrayList<>();
            for (Map.Entry<Integer, byte[]> s : req.sections().entrySet()) {
                List<String> lines = new ArrayList<>();
                decodeSection(s.getKey(), s.getValue(), lines);
                if (s.getKey() == 10) for (String l : lines) phone.add(parseFood(l.split("\\^", -1)));
                else Files.writeString(dir.resolve("section-" + s.getKey() + ".txt"), stamp + String.join("\n", lines) + "\n");
            }
            Path held = dir.resolve("created-foods.txt");
            List<String> heldLines = Files.exists(held) ? readLines(held) : readLines(usersDir.resolve(req.user() + ".txt"));
            // same name = same food; the phone's version wins and comes first, held-only foods follow
            Map<String, Food> merged = new LinkedHashMap<>();
            for (Food f : phone) merged.putIfAbsent(f.name(), f);
            for (String l : heldLines) {
                String[] f = l.split("\\^", -1);
                if (f[0].equals("created")) { Food food = parseFood(Arrays.copyOfRange(f, 1, f.length)); merged.putIfAbsent(food.name(), food); }
            }
            StringBuilder text = new StringBuilder(stamp);
            for (Food f : merged.values()) text.append("created^").append(foodLine(f)).append("\n");
            Files.writeString(held, text.toString());
            // the phone keeps its own foods and adds the others, making room by deleting its unused ones
            int phoneDistinct = (int) phone.stream().map(Food::name).distinct().count();
            List<Food> send = new ArrayList<>(merged.values());
            if (send.isEmpty()) return new Reply("No created foods are held for " + req.user() + ".");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeShort(send.size());
            for (Food f : send) {
                out.writeUTF(f.name());
                out.writeByte(f.meal());
                out.writeShort(f.parts().size());
                for (int i = 0; i < f.parts().size(); i++) {
                    out.writeShort(f.parts().get(i)[0]);
                    out.writeShort(f.parts().get(i)[1]);
                    out.writeFloat(f.grams().get(i));   // a = grams
                    out.writeFloat(1.0f);                 // b: the phone stores a*b
                }
            }
            String msg = "Sent " + send.size() + " created foods (" + (send.size() - phoneDistinct) + " new to the phone).";
            return new Reply(msg, true, List.of(7), List.of(buf.toByteArray()));
        }
        return new Reply("Unknown request mode " + req.mode() + ".");
    }

    static boolean checkLogin(String user, String md5) throws IOException {
        for (String line : readLines(accountsFile)) {
            String[] f = line.split("\\^", -1);
            if (f.length >= 2 && f[0].equals(user) && f[1].equalsIgnoreCase(md5)) return true;
        }
        return false;
    }

    // ---- mode 1: blocks 1 (food plan), 3 (nutrient limits), 5 (tracked-food limits)
    static void buildDownload(List<String> lines, List<Integer> types, List<byte[]> blocks, List<String> said) throws IOException {
        String[] plan = null;
        List<String> days = new ArrayList<>();
        List<String[]> nutrients = new ArrayList<>(), tracked = new ArrayList<>();
        for (String l : lines) {
            String[] f = l.split("\\^", -1);
            switch (f[0]) {
                case "plan" -> plan = f;
                case "day" -> days.add(unescape(f[1]));
                case "nutrient" -> nutrients.add(f);
                case "tracked" -> tracked.add(f);
                default -> { }
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        if (plan != null && !days.isEmpty()) {
            out.writeUTF(unescape(plan[1]));
            out.writeInt(day(plan[2]));
            out.writeInt(day(plan[3]));
            out.writeInt(day(plan[4]));
            int n = Math.min(days.size(), 127);
            out.writeByte(n);
            for (int i = 0; i < n; i++) out.writeUTF(days.get(i));
            types.add(1); blocks.add(buf.toByteArray()); said.add("food plan (" + n + " days)");
        }
        // nutrient^position^min^max^target^alert: position = nutrient index + 1; the code is unused by the app
        if (!nutrients.isEmpty()) {
            buf.reset();
            int n = Math.min(nutrients.size(), 10);
            out.writeInt(n);
            for (String[] f : nutrients.subList(0, n)) limitRow(out, Integer.parseInt(f[1]), 0, f, 2);
            types.add(3); blocks.add(buf.toByteArray()); said.add(n + " nutrient limits");
        }
        // tracked^itemId^group^min^max^target^alert: position = item id + 1, code = group
        if (!tracked.isEmpty()) {
            buf.reset();
            int n = Math.min(tracked.size(), 5);
            out.writeInt(n);
            for (String[] f : tracked.subList(0, n)) limitRow(out, Integer.parseInt(f[1]) + 1, Integer.parseInt(f[2]), f, 3);
            types.add(5); blocks.add(buf.toByteArray()); said.add(n + " tracked-food limits");
        }
    }

    static void limitRow(DataOutputStream out, int position, int code, String[] f, int i) throws IOException {
        out.writeInt(position);
        out.writeInt(code);
        out.writeFloat(Float.parseFloat(f[i]));
        out.writeFloat(Float.parseFloat(f[i + 1]));
        out.writeFloat(Float.parseFloat(f[i + 2]));
        out.writeBoolean(f[i + 3].equals("1") || f[i + 3].equalsIgnoreCase("true"));
    }

    /** yyyy-MM-dd, today, today+N or today-N, as local-midnight epoch seconds. */
    static int day(String s) {
        LocalDate d = s.startsWith("today") ? LocalDate.now().plusDays(s.length() > 5 ? Integer.parseInt(s.substring(5).replace("+", "")) : 0)
                : LocalDate.parse(s);
        return (int) d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static String date(int day) {
        return Instant.ofEpochSecond(day).atZone(ZoneId.systemDefault()).toLocalDate() + "^" + day;
    }

    static String time(int t) {
        return t >= 0 && t < 86400 ? String.format("%02d:%02d", t / 3600, t / 60 % 60) : Integer.toString(t);
    }

    // ---- sections as the phone writes them, decoded into text lines; returns a summary
    static String decodeSection(int id, byte[] b, List<String> lines) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        int rows = 0, entries = 0;
        String what;
        switch (id) {
            case 1, 3 -> {   // body data (target, fields...) / nutrient totals (69 values): i8 n; {i32 day; i8 k; k*f32}
                what = id == 1 ? "body data" : "nutrient totals";
                for (rows = in.readByte(); entries < rows; entries++) {
                    StringBuilder s = new StringBuilder(date(in.readInt()));
                    for (int k = in.readByte(), j = 0; j < k; j++) s.append('^').append(in.readFloat());
                    lines.add(s.toString());
                }
                return finish(in, id, what + ": " + count(rows, "day"));
            }
            case 2, 15, 16 -> {   // food diary / insulin / glucose: i8 nDays; {i32 day; i16 n; n*entry}
                what = id == 2 ? "food diary" : id == 15 ? "insulin" : "blood glucose";
                lines.add(id == 2 ? "# date^day^time^howMany^grams^foodCode^flag" : id == 15 ? "# date^day^time^dose^type^note" : "# date^day^time^mmol/L^note");
                rows = in.readByte();
                for (int d = 0; d < rows; d++) {
                    String day = date(in.readInt());
                    for (int n = in.readShort(), j = 0; j < n; j++, entries++) {
                        if (id == 2) {
                            float howMany = in.readFloat(), grams = in.readFloat();
                            int t = in.readInt();
                            lines.add(day + "^" + time(t) + "^" + howMany + "^" + grams + "^" + in.readShort() + "^" + in.readUnsignedByte());
                        } else {
                            float v = in.readFloat();
                            String note = escape(in.readUTF());
                            String t = time(in.readInt());
                            lines.add(day + "^" + t + "^" + v + (id == 15 ? "^" + in.readShort() : "") + "^" + note);
                        }
                    }
                }
                return finish(in, id, what + ": " + count(rows, "day") + ", " + count(entries, "entry"));
            }
            case 5 -> {   // names of the user foods used in the diary: i8 n; {i32 id; UTF name}
                for (rows = in.readByte(); entries < rows; entries++) lines.add(in.readInt() + "^" + escape(in.readUTF()));
                return finish(in, id, "user foods: " + rows);
            }
            case 10 -> {   // created foods: i16 n; {UTF name; i8 meal; i16 nParts; {i16 code; i16 group; f32 grams}}
                for (rows = in.readShort(); entries < rows; entries++) {
                    String name = in.readUTF();
                    int meal = in.readByte();
                    List<int[]> parts = new ArrayList<>();
                    List<Float> grams = new ArrayList<>();
                    for (int n = in.readShort(), j = 0; j < n; j++) {
                        parts.add(new int[]{in.readShort(), in.readShort()});
                        grams.add(in.readFloat());
                    }
                    lines.add(foodLine(new Food(name, meal, parts, grams)));
                }
                return finish(in, id, "created foods: " + rows);
            }
            case 11 -> {   // My Foods with a group > 0: i16 n; {i16 foodId; i16 groupId; i8 meal}
                lines.add("# foodId^groupId^meal");
                for (rows = in.readShort(); entries < rows; entries++) lines.add(in.readShort() + "^" + in.readShort() + "^" + in.readByte());
                return finish(in, id, "My Foods: " + rows);
            }
            default -> {
                lines.add(HexFormat.of().formatHex(b));
                return "section " + id + ": " + b.length + " bytes";
            }
        }
    }

    static String count(int n, String noun) {
        return n + " " + (n == 1 ? noun : noun.equals("entry") ? "entries" : noun + "s");
    }

    static String finish(DataInputStream in, int id, String summary) throws IOException {
        if (in.available() != 0) throw new IOException("section " + id + ": " + in.available() + " bytes left over");
        return summary;
    }

    // created food as text: name^meal^item/group/grams;item/group/grams...
    static String foodLine(Food f) {
        StringBuilder s = new StringBuilder(escape(f.name()) + "^" + f.meal() + "^");
        for (int i = 0; i < f.parts().size(); i++)
            s.append(i > 0 ? ";" : "").append(f.parts().get(i)[0]).append('/').append(f.parts().get(i)[1]).append('/').append(f.grams().get(i));
        return s.toString();
    }

    static Food parseFood(String[] f) {
        List<int[]> parts = new ArrayList<>();
        List<Float> grams = new ArrayList<>();
        for (String p : f[2].isEmpty() ? new String[0] : f[2].split(";")) {
            String[] v = p.split("/");
            parts.add(new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1])});
            grams.add(Float.parseFloat(v[2]));
        }
        return new Food(unescape(f[0]), Integer.parseInt(f[1]), parts, grams);
    }

    // text fields are stored with %25, %5E, %0A, %0D for '%', '^', LF, CR
    static String escape(String s) {
        return s.replace("%", "%25").replace("^", "%5E").replace("\n", "%0A").replace("\r", "%0D");
    }

    static String unescape(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Non-empty lines that are not # comments; a missing file reads as empty. */
    static List<String> readLines(Path p) throws IOException {
        if (!Files.exists(p)) return List.of();
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(p, StandardCharsets.UTF_8)) if (!l.isBlank() && !l.startsWith("#")) out.add(l.strip());
        return out;
    }
}
