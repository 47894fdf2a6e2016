// Stand-in for the CRM backend, written from the client's calls:
// the HTTP side (routes, request parsing, multipart, signing crypto). State and actions: CrmData.
package crmstub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CrmServer {

    private final CrmData data;
    private final HttpServer http;
    private final ExecutorService pool;

    private CrmServer(String seedPath, int port) throws IOException {
        data = new CrmData(seedPath);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "crmstub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        data.base = "http://127.0.0.1:" + port() + "/";
    }

    public static void main(String[] args) throws IOException {
        CrmServer s = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 28360);
        System.out.println("CRM stand-in listening on " + s.data.base);
    }

    public static CrmServer start(String seedPath, int port) throws IOException {
        return new CrmServer(seedPath, port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of a table's rows (customers, leads, contacts, opportunities, orders, tasks, invitations,
     *  users, files, posts, replies, praises, messages, logouts). */
    public List<JsonObject> rows(String table) {
        synchronized (data) {
            return new ArrayList<>(data.t(table));
        }
    }

    /** The offered client version (seed "client": ClientVer, UpdateContent, ForceUpdate), live: a test may change it. */
    public JsonObject client() {
        synchronized (data) {
            return data.seed.getAsJsonObject("client");
        }
    }

    /** The decoded rows (Org, Name, Mobile, Phone, Fax, Email, Address) imported under cCode. */
    public List<String[]> imported(String cCode) {
        synchronized (data) {
            return new ArrayList<>(data.imports.getOrDefault(cCode, new ArrayList<>()));
        }
    }

    static class Part {
        final String name, filename;
        final byte[] bytes;

        Part(String name, String filename, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    static class Req {
        final Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final List<Part> files = new ArrayList<>();
        String who = "-";

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int num(String k, int def) {
            try {
                return Integer.parseInt(get(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        Part file() {
            return files.isEmpty() ? null : files.get(0);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Req r = parse(ex);
            String low = path.toLowerCase();
            JsonObject json = null;
            String what;
            synchronized (data) {
                if (low.equals("api") || low.equals("api/")) {
                    what = r.get("action");
                    json = data.api(r);
                } else if (low.equals("crm/ajax/dccdopportunitymanage.ashx")) {
                    what = "DcCdOpportunityManage." + r.get("action");
                    json = data.deleteOpportunity(r);
                } else if (low.equals("ajax/dccduploaddatamanage.ashx")) {
                    what = "DcCdUploadDataManage." + r.get("action");
                    json = data.importCsv(r);
                } else if (low.equals("bcrservice/bcr_vcf2")) {
                    boolean ok = r.file() != null;
                    System.out.println("BCR_VCF2 - " + (ok ? "200 vcard" : "400 no upfile"));
                    send(ex, ok ? 200 : 400, "text/plain; charset=utf-8", ok ? data.vcf : new byte[0]);
                    return;
                } else {
                    byte[] file = data.media(path);
                    System.out.println("GET " + path + " - " + (file == null ? "404" : "200 " + file.length + " bytes"));
                    send(ex, file == null ? 404 : 200, type(path), file == null ? new byte[0] : file);
                    return;
                }
            }
            System.out.println(what + " " + r.who + (json.has("Time") ? " Time=" + json.get("Time").getAsString() : " result=" + json.get("result"))
                    + (json.has("rows") ? " rows=" + json.getAsJsonArray("rows").size() : "")
                    + (json.has("msg") && !json.get("msg").getAsString().isEmpty() ? " " + json.get("msg").getAsString() : ""));
            byte[] out = new GsonBuilder().disableHtmlEscaping().create().toJson(json).getBytes(StandardCharsets.UTF_8);
            send(ex, 200, "application/json; charset=utf-8", out);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String type(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query values arrive raw (only keyword is URL-encoded); body: urlencoded form or multipart. */
    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i <= 0) continue;
                String k = kv.substring(0, i), v = kv.substring(i + 1);
                r.p.putIfAbsent(k, decode(k.equalsIgnoreCase("keyword") ? v : v.replace("+", "%2B")));
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
        if (ct != null && ct.toLowerCase().startsWith("multipart/") && b.find()) {
            multipart(body, b.group(1), r);
        } else if (body.length > 0) {
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) r.p.putIfAbsent(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        }
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, blank, start);
            if (hdrEnd >= 0 && hdrEnd + 4 <= next - 2) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                byte[] bytes = Arrays.copyOfRange(body, hdrEnd + 4, next - 2);
                String name = attr(headers, "name"), filename = attr(headers, "filename");
                if (filename != null) {
                    r.files.add(new Part(name, filename, bytes));
                } else if (name != null) {
                    r.p.putIfAbsent(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte x : md5(s)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** AES/ECB/PKCS5Padding decryption of hex text; null when it does not decrypt. */
    static String aesDecrypt(String hex, byte[] key) {
        try {
            byte[] in = new byte[hex.length() / 2];
            for (int i = 0; i < in.length; i++) in[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(c.doFinal(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
