// Stand-in for the CRM backend, written from the client's calls:
// its state, loaded from the seed data file, and the actions that read and change it.
package crmstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CrmData {

    private static final Pattern SIZED = Pattern.compile("(.*/)?(72|150|500|1280)/([^/]+)");
    private static final String[] KEYWORD_FIELDS = {"cName", "cCode", "cTel", "cCMobile", "cMobile", "cContacter"};

    static class Session {
        final int id;
        JsonObject user;
        int org;

        Session(int id) {
            this.id = id;
        }
    }

    final JsonObject seed;
    final Map<String, List<JsonObject>> tables = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, List<String[]>> imports = new HashMap<>();
    final Map<Integer, Session> sessions = new HashMap<>();
    final byte[] vcf;
    final String key;
    final int appId;
    String base;
    private int nextSession = 5001;

    CrmData(String seedPath) throws IOException {
        Path dir = Paths.get(seedPath).toAbsolutePath().getParent();
        try (Reader rd = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(rd).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            for (JsonElement x : e.getValue().getAsJsonArray()) t(e.getKey()).add(x.getAsJsonObject());
        }
        key = seed.get("key").getAsString();
        appId = seed.get("appId").getAsInt();
        for (JsonObject f : t("files")) media.put(s(f, "cFileUrl") + s(f, "cFileName"), Files.readAllBytes(dir.resolve(s(f, "_src"))));
        JsonObject c = seed.getAsJsonObject("client");
        media.put(s(c, "ClientUrl"), Files.readAllBytes(dir.resolve(s(c, "apk"))));
        vcf = Files.readAllBytes(dir.resolve(seed.get("ocrVcf").getAsString()));
    }

    List<JsonObject> t(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    static int i(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean in(JsonObject o, String k, int v) {
        if (!o.has(k)) return false;
        for (JsonElement e : o.getAsJsonArray(k)) if (e.getAsInt() == v) return true;
        return false;
    }

    static JsonObject result(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", code);
        o.addProperty("msg", msg);
        o.add("rows", new JsonArray());
        return o;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    JsonObject find(String table, String k, int id) {
        for (JsonObject o : t(table)) if (i(o, k) == id) return o;
        return null;
    }

    int nextId(String table, String k) {
        int max = 0;
        for (JsonObject o : t(table)) max = Math.max(max, i(o, k));
        return max + 1;
    }

    String name(int userId) {
        return s(find("users", "iUserID", userId), "cUserChiName");
    }

    static Set<Integer> ints(String list) {
        Set<Integer> out = new LinkedHashSet<>();
        for (String x : list.split(",")) {
            try {
                out.add(Integer.parseInt(x.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    byte[] media(String path) {
        byte[] b = media.get(path);
        Matcher m = SIZED.matcher(path);
        if (b == null && m.matches()) b = media.get((m.group(1) == null ? "" : m.group(1)) + m.group(3));
        return b;
    }

    JsonObject api(CrmServer.Req r) {
        String a = r.get("action").toLowerCase();
        if (a.equals("getsvrtime")) {
            JsonObject o = new JsonObject();
            o.addProperty("Time", now());
            return o;
        }
        if (a.equals("login")) return login(r);
        Session s = sessions.get(r.num("Session", -1));
        if (s != null && s.user != null) r.who = s(s.user, "cLogin");
        if (s == null || !CrmServer.md5Hex(r.get("Session") + r.get("Time") + key).equalsIgnoreCase(r.get("Hash"))
                || s.user == null && !a.equals("userlogin")) {
            return result(-107, "会话已失效");
        }
        int uid = i(s.user, "iUserID");
        int cus = r.num("iCustomerId", 0);
        Predicate<JsonObject> ofCustomer = o -> cus <= 0 || i(o, "_customer") == cus;
        switch (a) {
            case "userlogin": return userLogin(r, s);
            case "logout": return logout(r, s, uid);
            case "changecompany": return changeCompany(r, s);
            case "getcount": return getCount(s);
            case "getoppcount": return count("订单", s, "orders", o -> i(o, "_opportunity") == r.num("OpportunityID", 0));
            case "getcustomer": return list(r, s, "customers", o -> true, true);
            case "getpotcustomer": return list(r, s, "leads", o -> true, true);
            case "getcontact": return list(r, s, "contacts", ofCustomer, true);
            case "getopportunit": return list(r, s, "opportunities", ofCustomer, false);
            case "gettask": return list(r, s, "tasks", ofCustomer, false);
            case "getinvitation": return list(r, s, "invitations", ofCustomer, false);
            case "getcommon": return common(r, s, uid);
            case "addpost": return addPost(r, s, uid);
            case "uploadfileorg": return upload(r, uid, "Upload/post/", "iAttachmentID");
            case "uploadfile": return upload(r, uid, "Upload/chat/", "iServerID");
            case "praisepost": return praise(r, s, uid);
            case "delpost": return delPost(r, s, uid);
            case "addreply": return addReply(r, s, uid);
            case "delpostreply": return delReply(r, s, uid);
            case "exchange": return exchange(r, uid);
            case "saveexchange": return saveExchange(r, uid);
            default: return result(1, "未知的操作 " + r.get("action"));
        }
    }

    private JsonObject login(CrmServer.Req r) {
        String time = r.get("Time"), data = r.get("Data"), app = r.get("AppId");
        String dev = CrmServer.aesDecrypt(data, CrmServer.md5(key + time));
        if (!CrmServer.md5Hex(app + time + data + key).equalsIgnoreCase(r.get("Hash"))
                || !app.equals(String.valueOf(appId)) || dev == null || !dev.endsWith("," + app)) {
            return result(-107, "会话已失效");
        }
        Session s = new Session(nextSession++);
        sessions.put(s.id, s);
        r.who = "device:" + dev.substring(0, dev.lastIndexOf(','));
        JsonObject c = seed.getAsJsonObject("client");
        JsonObject o = result(0, "");
        o.addProperty("Session", s.id);
        o.addProperty("ClientVer", i(c, "ClientVer"));
        try {
            o.addProperty("ClientUrl", URLEncoder.encode(base + s(c, "ClientUrl"), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        o.addProperty("UpdateContent", Base64.getEncoder().encodeToString(s(c, "UpdateContent").getBytes(StandardCharsets.UTF_8)));
        o.addProperty("ForceUpdate", i(c, "ForceUpdate"));
        return o;
    }

    private JsonObject userLogin(CrmServer.Req r, Session s) {
        JsonObject u = null;
        for (JsonObject x : t("users")) if (s(x, "cLogin").equals(r.get("cLogin").trim())) u = x;
        String pwd = CrmServer.aesDecrypt(r.get("cPassword"), CrmServer.md5(r.get("Time")));
        r.who = r.get("cLogin");
        if (u == null || !s(u, "cPassword").equals(pwd)) return result(1, "用户名密码验证失败，请重新输入！");
        s.user = u;
        JsonArray orgs = u.getAsJsonArray("orgs");
        // The user's current company: the one named, else the one last chosen, else the first.
        int want = r.num("iOrgID", 0);
        if (in(u, "orgs", want)) u.addProperty("_org", want);
        s.org = in(u, "orgs", i(u, "_org")) ? i(u, "_org") : orgs.size() > 0 ? orgs.get(0).getAsInt() : 0;
        return auth(s);
    }

    private JsonObject auth(Session s) {
        JsonObject o = result(0, "");
        o.addProperty("iUserID", String.valueOf(i(s.user, "iUserID")));
        o.addProperty("cUserChiName", s(s.user, "cUserChiName"));
        o.addProperty("iOrgID", s.org);
        o.addProperty("cStatus", s(s.user, "cStatus"));
        JsonArray list = new JsonArray();
        for (JsonElement e : s.user.getAsJsonArray("orgs")) {
            JsonObject c = new JsonObject();
            c.addProperty("iOrgID", e.getAsInt());
            c.addProperty("cName", s(find("orgs", "iOrgID", e.getAsInt()), "cName"));
            list.add(c);
        }
        o.add("CompanyList", list);
        return o;
    }

    private JsonObject logout(CrmServer.Req r, Session s, int uid) {
        JsonObject l = new JsonObject();
        l.addProperty("iUserID", uid);
        l.addProperty("cBChannelID", r.get("cBChannelID"));
        l.addProperty("cBUserID", r.get("cBUserID"));
        l.addProperty("dCreationDt", now());
        t("logouts").add(l);
        sessions.remove(s.id);
        return result(0, "退出成功");
    }

    private JsonObject changeCompany(CrmServer.Req r, Session s) {
        int org = r.num("iOrgID", 0);
        if (!in(s.user, "orgs", org)) return result(1, "您不是该公司的成员");
        s.org = org;
        s.user.addProperty("_org", org);
        return auth(s);
    }

    private JsonObject getCount(Session s) {
        JsonObject o = result(0, "");
        String[][] kinds = {{"客户", "customers"}, {"潜在客户", "leads"}, {"商机", "opportunities"}, {"订单", "orders"}};
        for (String[] k : kinds) o.getAsJsonArray("rows").addAll(count(k[0], s, k[1], x -> true).getAsJsonArray("rows"));
        return o;
    }

    private JsonObject count(String label, Session s, String table, Predicate<JsonObject> keep) {
        int n = 0;
        for (JsonObject o : t(table)) if (i(o, "_org") == s.org && keep.test(o)) n++;
        JsonObject row = new JsonObject();
        row.addProperty("cName", label);
        row.addProperty("iCount", String.valueOf(n));
        JsonObject o = result(0, "");
        o.getAsJsonArray("rows").add(row);
        return o;
    }

    /** A record list of the session's organisation: Filter 1 all / 2 mine / 3 shared / 4 newest (7 days), keyword. */
    private JsonObject list(CrmServer.Req r, Session s, String table, Predicate<JsonObject> keep, boolean filtered) {
        int uid = i(s.user, "iUserID");
        int f = filtered ? r.num("Filter", 1) : 1;
        String kw = filtered ? r.get("keyword").trim().toLowerCase() : "";
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : t(table)) {
            if (i(o, "_org") != s.org || !keep.test(o)) continue;
            if (f == 2 && i(o, "_owner") != uid || f == 3 && !in(o, "_shared", uid) || f == 4 && i(o, "_days") > 7) continue;
            boolean hit = kw.isEmpty();
            for (String k : KEYWORD_FIELDS) hit |= s(o, k).toLowerCase().contains(kw);
            if (hit) rows.add(view(o, uid));
        }
        return page(r, rows);
    }

    private JsonObject view(JsonObject o, int uid) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) v.add(e.getKey(), e.getValue());
        if (o.has("_owner")) {
            v.addProperty("cOwner", name(i(o, "_owner")));
            v.addProperty("bIsOwner", i(o, "_owner") == uid ? "1" : "0");
            if (o.has("iTaskID")) v.addProperty("cExecutorName", name(i(o, "_owner")));
        }
        if (o.has("_customer")) {
            String c = s(find("customers", "iCustomerID", i(o, "_customer")), "cName");
            v.addProperty("cCustomerName", c);
            v.addProperty("cRefRecordName", c);
        }
        return v;
    }

    /** Sorts by sort/order (ties keep the newer row first when descending) and slices rows/page. */
    private JsonObject page(CrmServer.Req r, List<JsonObject> rows) {
        String sort = r.get("sort");
        if (!sort.isEmpty()) {
            Collator col = Collator.getInstance(Locale.CHINA);
            Comparator<JsonObject> c = (x, y) -> {
                JsonElement a = x.get(sort), b = y.get(sort);
                if (a != null && b != null && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
                    return Double.compare(a.getAsDouble(), b.getAsDouble());
                }
                return col.compare(a == null ? "" : a.getAsString(), b == null ? "" : b.getAsString());
            };
            if (r.get("order").equalsIgnoreCase("desc")) {
                Collections.reverse(rows);
                c = c.reversed();
            }
            rows.sort(c);
        }
        int n = Math.max(r.num("rows", 20), 1), p = Math.max(r.num("page", 1), 1);
        JsonObject o = result(0, "");
        o.addProperty("total", rows.size());
        for (int k = (p - 1) * n; k < Math.min(rows.size(), p * n); k++) o.getAsJsonArray("rows").add(rows.get(k));
        return o;
    }

    private JsonObject common(CrmServer.Req r, Session s, int uid) {
        List<JsonObject> rows = new ArrayList<>();
        switch (r.get("SettingCode").toLowerCase()) {
            case "mobile_userlist":
                for (JsonObject u : t("users")) {
                    if (!in(u, "orgs", s.org) || i(u, "iUserID") == uid) continue;
                    JsonObject v = new JsonObject();
                    for (String k : new String[]{"iUserID", "cUserChiName", "cMobileNO"}) v.add(k, u.get(k));
                    rows.add(v);
                }
                return page(r, rows);
            case "mobile_dyn":
                for (JsonObject p : t("posts")) {
                    if (i(p, "_org") == s.org && s(p, "cObjectCode").equalsIgnoreCase(r.get("cObjectCode"))
                            && i(p, "iRefRecordID") == r.num("iRefRecordID", 0)) rows.add(postView(p, uid));
                }
                return page(r, rows);
            case "moblie_postreply":
            case "mobile_postreply":
                JsonObject post = post(s, r.num("iPostID", 0));
                if (post == null) return result(1, "留言不存在");
                for (JsonObject x : t("replies")) {
                    if (i(x, "iPostID") != i(post, "iPostID")) continue;
                    JsonObject v = view(x, uid);
                    v.addProperty("cUserChiName", name(i(x, "iCreatedBy")));
                    v.addProperty("dUpdateDt", s(x, "dCreationDt"));
                    v.addProperty("iPraiseCount", 0);
                    rows.add(v);
                }
                return page(r, rows);
            default:
                return result(1, "未知的SettingCode " + r.get("SettingCode"));
        }
    }

    private JsonObject post(Session s, int id) {
        JsonObject p = find("posts", "iPostID", id);
        return p != null && i(p, "_org") == s.org ? p : null;
    }

    private JsonObject postView(JsonObject p, int uid) {
        JsonObject v = view(p, uid);
        int id = i(p, "iPostID"), praises = 0, replies = 0;
        boolean mine = false;
        for (JsonObject x : t("praises")) {
            if (i(x, "iPostID") != id) continue;
            praises++;
            mine |= i(x, "iUserID") == uid;
        }
        for (JsonObject x : t("replies")) if (i(x, "iPostID") == id) replies++;
        StringBuilder files = new StringBuilder();
        if (p.has("_files")) {
            for (JsonElement e : p.getAsJsonArray("_files")) {
                JsonObject f = find("files", "iFileID", e.getAsInt());
                if (files.length() > 0) files.append(';');
                files.append(s(f, "cFileUrl")).append(',').append(s(f, "cFileName"));
            }
        }
        v.addProperty("iSysType", i(p, "iSysType"));
        v.addProperty("iPraiseCount", praises);
        v.addProperty("cUserChiName", name(i(p, "iCreatedBy")));
        v.addProperty("cFileUrl", files.toString());
        v.addProperty("iReplyCount", replies);
        v.addProperty("iCommentID", id);
        v.addProperty("bIsPraise", mine ? "true" : "false");
        return v;
    }

    private JsonObject addPost(CrmServer.Req r, Session s, int uid) {
        int type = r.num("Type", 1);
        if (type < 0 || type > 7) return result(1, "留言类型错误");
        JsonObject p = new JsonObject();
        p.addProperty("iPostID", nextId("posts", "iPostID"));
        p.addProperty("iType", type);
        p.addProperty("cObjectCode", r.get("Code"));
        p.addProperty("iRefRecordID", r.num("RecordID", 0));
        p.addProperty("cContent", r.get("Content"));
        p.addProperty("iCreatedBy", uid);
        p.addProperty("dCreationDt", now());
        p.addProperty("_org", s.org);
        JsonArray files = new JsonArray();
        for (int id : ints(r.get("FileList"))) if (find("files", "iFileID", id) != null) files.add(id);
        p.add("_files", files);
        t("posts").add(p);
        return result(0, "");
    }

    private JsonObject upload(CrmServer.Req r, int uid, String folder, String idKey) {
        CrmServer.Part part = r.file();
        if (part == null || part.bytes.length == 0) return result(1, "没有收到文件");
        int id = nextId("files", "iFileID");
        String name = "f" + id + "_" + part.filename.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        JsonObject f = new JsonObject();
        f.addProperty("iFileID", id);
        f.addProperty("cFileUrl", folder);
        f.addProperty("cFileName", name);
        f.addProperty("iFileType", r.num("FileType", 1));
        f.addProperty("iUserID", uid);
        t("files").add(f);
        media.put(folder + name, part.bytes);
        JsonObject row = new JsonObject();
        row.addProperty(idKey, id);
        row.addProperty("cFileName", name);
        row.addProperty("cFileUrl", folder);
        JsonObject o = result(0, "");
        o.getAsJsonArray("rows").add(row);
        return o;
    }

    private JsonObject praise(CrmServer.Req r, Session s, int uid) {
        JsonObject p = post(s, r.num("RecordID", 0));
        if (p == null) return result(1, "留言不存在");
        int id = i(p, "iPostID");
        t("praises").removeIf(x -> i(x, "iPostID") == id && i(x, "iUserID") == uid);
        if (!r.get("Type").equals("0")) {
            JsonObject x = new JsonObject();
            x.addProperty("iPostID", id);
            x.addProperty("iUserID", uid);
            t("praises").add(x);
        }
        return result(0, "");
    }

    private JsonObject delPost(CrmServer.Req r, Session s, int uid) {
        JsonObject p = post(s, r.num("PostID", 0));
        if (p == null) return result(1, "留言不存在");
        if (i(p, "iCreatedBy") != uid) return result(1, "只能删除自己的留言");
        removePost(p);
        return result(0, "");
    }

    private void removePost(JsonObject p) {
        int id = i(p, "iPostID");
        t("posts").remove(p);
        t("replies").removeIf(x -> i(x, "iPostID") == id);
        t("praises").removeIf(x -> i(x, "iPostID") == id);
    }

    private JsonObject addReply(CrmServer.Req r, Session s, int uid) {
        JsonObject p = post(s, r.num("PostID", 0));
        if (p == null) return result(1, "留言不存在");
        JsonObject x = new JsonObject();
        x.addProperty("iReplyID", nextId("replies", "iReplyID"));
        x.addProperty("iPostID", i(p, "iPostID"));
        x.addProperty("iCommentID", r.num("CommentID", i(p, "iPostID")));
        x.addProperty("iCreatedBy", uid);
        x.addProperty("cContent", r.get("Content"));
        x.addProperty("dCreationDt", now());
        t("replies").add(x);
        return result(0, "");
    }

    private JsonObject delReply(CrmServer.Req r, Session s, int uid) {
        JsonObject x = find("replies", "iReplyID", r.num("ReplyID", 0));
        if (x == null || post(s, i(x, "iPostID")) == null) return result(1, "评论不存在");
        if (i(x, "iCreatedBy") != uid) return result(1, "只能删除自己的评论");
        t("replies").remove(x);
        return result(0, "");
    }

    /** The conversation with ReceiverID (all messages to the user when none), newest first, older than ID. */
    private JsonObject exchange(CrmServer.Req r, int uid) {
        Set<Integer> with = ints(r.get("ReceiverID"));
        int cursor = r.num("ID", 0);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : t("messages")) {
            int from = i(m, "iUserID"), to = i(m, "iReceiver");
            boolean ours = with.isEmpty() ? to == uid : from == uid && with.contains(to) || to == uid && with.contains(from);
            if (ours && (cursor <= 0 || i(m, "iMessageID") < cursor)) found.add(m);
        }
        found.sort(Comparator.comparingInt((JsonObject m) -> i(m, "iMessageID")).reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : found) {
            JsonObject v = view(m, uid);
            for (String k : new String[]{"iMessageID", "iUserID", "iReceiver"}) v.addProperty(k, s(m, k));
            v.addProperty("sender", name(i(m, "iUserID")));
            rows.add(v);
        }
        return page(r, rows);
    }

    private JsonObject saveExchange(CrmServer.Req r, int uid) {
        Set<Integer> to = ints(r.get("cReceiverList"));
        to.removeIf(id -> find("users", "iUserID", id) == null);
        if (to.isEmpty()) return result(1, "接收人不能为空");
        int type = r.num("iType", 0);
        JsonObject f = null;
        if (type == 1 || type == 2) {
            f = find("files", "iFileID", r.num("iServerID", 0));
            if (f == null) return result(1, "文件不存在");
        }
        for (int id : to) {
            JsonObject m = new JsonObject();
            m.addProperty("iMessageID", nextId("messages", "iMessageID"));
            m.addProperty("iType", type);
            m.addProperty("cMessage", r.get("cMessage"));
            m.addProperty("iUserID", uid);
            m.addProperty("iReceiver", id);
            m.addProperty("dCreationDt", now());
            if (f != null) {
                m.addProperty("cFileUrl", s(f, "cFileUrl"));
                m.addProperty("cFileName", s(f, "cFileName"));
            }
            t("messages").add(m);
        }
        return result(0, "");
    }

    /** crm/Ajax/DcCdOpportunityManage.ashx?action=delete: the owner deletes an opportunity. */
    JsonObject deleteOpportunity(CrmServer.Req r) {
        if (!r.get("action").equalsIgnoreCase("delete")) return result(1, "未知的操作 " + r.get("action"));
        Session s = sessions.get(r.num("Session", -1));
        if (s == null || s.user == null) return result(-107, "会话已失效");
        r.who = s(s.user, "cLogin");
        int id = r.num("iOpportunityID", 0);
        JsonObject o = find("opportunities", "iOpportunityID", id);
        if (o == null || i(o, "_org") != s.org) return result(1, "商机不存在");
        if (i(o, "_owner") != i(s.user, "iUserID")) return result(1, "只有负责人可以删除该商机");
        t("opportunities").remove(o);
        t("orders").removeIf(x -> i(x, "_opportunity") == id);
        for (JsonObject p : new ArrayList<>(t("posts"))) {
            if (s(p, "cObjectCode").equalsIgnoreCase("Opportunity") && i(p, "iRefRecordID") == id) removePost(p);
        }
        return result(0, "删除成功");
    }

    /** Ajax/DcCdUploadDataManage.ashx?action=lAdd: a GB2312 CSV of Base64 cells, kept under cCode. */
    JsonObject importCsv(CrmServer.Req r) {
        if (!r.get("action").equalsIgnoreCase("lAdd")) return result(1, "未知的操作 " + r.get("action"));
        Session s = sessions.get(r.num("Session", -1));
        if (s != null && s.user != null) r.who = s(s.user, "cLogin");
        CrmServer.Part part = r.file();
        if (part == null) return result(1, "没有收到文件");
        List<List<String>> csv = csv(new String(part.bytes, Charset.forName("GB2312")));
        List<String[]> kept = imports.computeIfAbsent(r.get("cCode"), k -> new ArrayList<>());
        int n = 0;
        for (int k = 1; k < csv.size(); k++) {
            String[] row = new String[7];
            boolean any = false;
            for (int j = 0; j < 7; j++) {
                String cell = j < csv.get(k).size() ? csv.get(k).get(j) : "";
                try {
                    row[j] = new String(Base64.getMimeDecoder().decode(cell), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    row[j] = cell;
                }
                any |= !row[j].isEmpty();
            }
            if (!any) continue;
            kept.add(row);
            n++;
        }
        JsonObject o = result(0, "导入" + n + "条");
        o.addProperty("total", n);
        return o;
    }

    private static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            if (quoted) {
                if (c != '"') {
                    cell.append(c);
                } else if (k + 1 < text.length() && text.charAt(k + 1) == '"') {
                    cell.append(c);
                    k++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',' || c == '\n') {
                row.add(cell.toString());
                cell.setLength(0);
                if (c == '\n') {
                    rows.add(row);
                    row = new ArrayList<>();
                }
            } else if (c != '\r') {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }
}
