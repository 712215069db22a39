/*
 * Stands in for the app's API server (Global.apiUrl), which is not here: a small working replacement written from
 * the app's calls. State lives in memory, seeded at start from data.json beside this class; it also stands in for
 * the SMS gateway (it prints the codes it sends). Run alone with `ApiServer [port]` (default 7777, bound to
 * 127.0.0.1); tests call start(0), url(), lastCode(phone) and stop().
 */
package com.app.android.et.bees.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javax.crypto.Cipher;

public class ApiServer {
    private static final int PAGE = 10;
    private static final String ALL = "全部";
    private static final List<String> SORTS = List.of("按热度", "按最新", "按评分");
    private static final Set<String> UNSIGNED = Set.of("/reg", "/siwt");
    private static final Gson GSON = new Gson();
    private static final ZoneId ZONE = ZoneId.systemDefault();

    private interface Api {
        JsonObject call(Req r) throws Fail;
    }

    /** A refusal: answered as s=0 with its text as e. */
    private static class Fail extends Exception {
        Fail(String e) {
            super(e, null, false, false);
        }
    }

    /** A request's parameters, decoded, in the order sent (query first, then body); file parts apart. */
    private static class Req {
        final List<String[]> params = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        String host;

        boolean has(String k) {
            return params.stream().anyMatch(kv -> kv[0].equals(k));
        }

        String p(String k) {
            return params.stream().filter(kv -> kv[0].equals(k)).map(kv -> kv[1]).findFirst().orElse("");
        }
    }

    private static class User {
        String id, phone, pass, token, nick = "", ava = "";
    }

    private static class Comment {
        String id, on, uid, nick, ava, content; // on: "a/<article id>" or "r/<resource id>"
        int seq, votes;
        long at;
        final Set<String> voters = new HashSet<>();
    }

    private static final Comparator<Comment> NEWEST =
            Comparator.<Comment>comparingLong(c -> -c.at).thenComparingInt(c -> -c.seq);

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair keys;
    private final String lpk;
    private final long started = now();
    private final LocalDate today = LocalDate.now(ZONE);
    private final Map<String, Api> routes = new HashMap<>();

    private final JsonArray tabs, hotWords;
    private final Map<String, JsonObject> articles = new LinkedHashMap<>(), resources = new LinkedHashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, String> devices = new HashMap<>(), codes = new HashMap<>();
    private final Map<String, User> users = new HashMap<>(), phones = new HashMap<>();
    private final Map<String, Set<String>> follows = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<String[]> reports = new ArrayList<>(), feedbacks = new ArrayList<>();
    private int userSeq = 10001, commentSeq = 1, imageSeq = 1;

    private ApiServer(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        lpk = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        JsonObject d;
        try (InputStreamReader in = new InputStreamReader(ApiServer.class.getResourceAsStream("data.json"), UTF_8)) {
            d = JsonParser.parseReader(in).getAsJsonObject();
        }
        tabs = d.getAsJsonArray("tabs");
        hotWords = d.getAsJsonArray("hs");
        for (JsonElement e : d.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("deploy_at", started - (long) (a.remove("h").getAsDouble() * 3600));
            for (String k : List.of("category", "is_fo", "is_hot", "is_re", "vote_cnt", "comment_cnt")) def(a, k, 0);
            articles.put(a.get("_id").getAsString(), a);
        }
        for (JsonElement e : d.getAsJsonArray("resources")) seedResource(e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            String on = o.get("on").getAsString();
            Comment c = addComment((on.startsWith("a") ? "a/" : "r/") + on, o.get("uid").getAsString(),
                    o.get("nick").getAsString(), "", o.get("content").getAsString());
            c.votes = o.get("vote_cnt").getAsInt();
            c.at = started - (long) (o.get("h").getAsDouble() * 3600);
        }

        routes.put("/reg", this::reg);
        routes.put("/code", this::code);
        routes.put("/su", this::su);
        routes.put("/siwp", this::siwp);
        routes.put("/siwt", this::siwt);
        routes.put("/pass", this::pass);
        routes.put("/nick", this::nick);
        routes.put("/ava", this::ava);
        routes.put("/ss", r -> ok("ss", tabs));
        routes.put("/as", this::as);
        routes.put("/c/v", this::vote);
        routes.put("/a/r", this::report);
        routes.put("/fb", this::feedback);
        routes.put("/rss", r -> ok("ss", IntStream.range(0, SORTS.size())
                .mapToObj(i -> obj("id", i, "title", SORTS.get(i))).toList()));
        routes.put("/rfs", this::rfs);
        routes.put("/rs", this::rs);
        routes.put("/hs", r -> ok("hs", hotWords.asList().subList(0, Math.min(20, hotWords.size()))));
        routes.put("/sr", this::sr);
        routes.put("/r", this::resource);
        routes.put("/fr", this::follow);
        routes.put("/ufr", this::unfollow);
        routes.put("/fs", this::followList);
        for (String k : List.of("a", "r")) {
            routes.put("/" + k + "/cs", r -> comments(k, r));
            routes.put("/" + k + "/cmt", r -> comment(k, r));
            routes.put("/" + k + "/cmt/del", r -> uncomment(k, r));
        }

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** A series gets its episodes from "ep": [first day, days between, count], days relative to the start day. */
    private void seedResource(JsonObject x) {
        JsonArray eps = new JsonArray();
        if (x.has("ep")) {
            JsonArray ep = x.remove("ep").getAsJsonArray();
            int first = ep.get(0).getAsInt(), every = ep.get(1).getAsInt(), n = ep.get(2).getAsInt();
            for (int i = 1; i <= n; i++) {
                LocalDate day = today.plusDays(first + (long) (i - 1) * every);
                eps.add(obj("i", i, "time", day.atStartOfDay(ZONE).plusHours(20).toEpochSecond()));
            }
            x.addProperty("publish_at", today.plusDays(first).toString());
            x.addProperty("episode_cnt", n);
            def(x, "season_cnt", 1);
            def(x, "current_season", 1);
        } else if (x.has("days")) {
            x.addProperty("publish_at", today.plusDays(x.remove("days").getAsInt()).toString());
        }
        x.addProperty("type", eps.isEmpty() ? 0 : 1);
        x.add("episodes_publish_at", eps);
        x.addProperty("year", x.get("publish_at").getAsString().substring(0, 4));
        def(x, "mainland_publish_at", x.get("publish_at").getAsString());
        def(x, "original_title", x.get("title").getAsString());
        for (String k : List.of("imdb_id", "main_picture")) def(x, k, "");
        for (String k : List.of("other_titles", "directors", "casts", "writers", "languages", "durations")) {
            def(x, k, List.of());
        }
        for (String k : List.of("douban_id", "douban_score", "imdb_score", "vote_cnt", "comment_cnt",
                "season_cnt", "current_season", "episode_cnt")) def(x, k, 0);
        x.addProperty("create_at", started);
        resources.put(x.get("_id").getAsString(), x);
    }

    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to phone (null if none). */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public static void main(String[] args) {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7777);
        System.out.println("API stand-in at " + s.url());
    }

    // ---- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith("/page/")) {
                    JsonObject a = articles.get(path.substring(6));
                    send(x, a == null ? 404 : 200, "text/html; charset=utf-8", a == null ? "文章不存在" : page(a));
                } else if (path.startsWith("/img/")) {
                    byte[] img = images.get(path.substring(5));
                    if (img == null) send(x, 404, "text/plain; charset=utf-8", "图片不存在");
                    else send(x, 200, "image/jpeg", img);
                } else {
                    Api api = routes.get(path);
                    JsonObject out;
                    try {
                        if (api == null) throw new Fail("接口不存在");
                        Req r = parse(x);
                        if (!UNSIGNED.contains(path) && !signed(r)) throw new Fail("校验失败");
                        out = api.call(r);
                    } catch (Fail f) {
                        out = obj("s", 0, "e", f.getMessage());
                    }
                    send(x, api == null ? 404 : 200, "application/json; charset=utf-8", GSON.toJson(out));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "application/json; charset=utf-8", GSON.toJson(obj("s", 0, "e", "服务器错误")));
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int status, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] bytes ? bytes : body.toString().getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
    }

    private Req parse(HttpExchange x) throws IOException, Fail {
        Req r = new Req();
        String host = x.getRequestHeaders().getFirst("Host");
        r.host = host == null ? "127.0.0.1:" + port() : host;
        form(x.getRequestURI().getRawQuery(), r);
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) multipart(new String(body, ISO_8859_1), b.group(1), r);
        else form(new String(body, UTF_8), r);
        return r;
    }

    private static void form(String s, Req r) throws Fail {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            r.params.add(new String[] {dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1))});
        }
    }

    private static String dec(String s) throws Fail {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Fail("参数有误");
        }
    }

    /** body is the raw bytes as ISO-8859-1 text (one char a byte); text parts are UTF-8. */
    private static void multipart(String body, String boundary, Req r) {
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || h < 0) continue;
            String head = part.substring(0, h), value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (head.contains("filename=")) r.files.put(name.group(1), value.getBytes(ISO_8859_1));
            else r.params.add(new String[] {name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8)});
        }
    }

    /** vrf = md5 of "k=v&..." (all but vrf, in order, decoded) + "&token=" + the user's or the device's token. */
    private boolean signed(Req r) {
        User u = users.get(r.p("u"));
        String token = r.has("u") ? (u == null ? null : u.token) : devices.get(r.p("uu"));
        StringBuilder s = new StringBuilder();
        for (String[] kv : r.params) if (!kv[0].equals("vrf")) s.append(kv[0]).append('=').append(kv[1]).append('&');
        return token != null && md5(s + "token=" + token).equals(r.p("vrf"));
    }

    // ---- device and account

    private JsonObject reg(Req r) throws Fail {
        if (r.p("uu").isEmpty()) throw new Fail("缺少设备标识");
        return ok("t", devices.computeIfAbsent(r.p("uu"), k -> hex(16)));
    }

    private JsonObject code(Req r) throws Fail {
        String m = r.p("m");
        if (!m.matches("1\\d{10}")) throw new Fail("手机号格式有误");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(m, code);
        System.out.println("SMS " + m + ": " + code);
        // the code is checked here at /su: nothing derived from it goes back to the device
        return ok("t", now());
    }

    private JsonObject su(Req r) throws Fail {
        String m = r.p("m");
        if (phones.containsKey(m)) throw new Fail("此号码已被注册");
        if (r.p("c").isEmpty() || !r.p("c").equals(codes.get(m))) throw new Fail("验证码有误");
        if (r.p("p").isEmpty()) throw new Fail("密码不能为空");
        codes.remove(m);
        User u = new User();
        u.id = String.valueOf(userSeq++);
        u.phone = m;
        u.pass = r.p("p");
        u.token = hex(16);
        users.put(u.id, u);
        phones.put(m, u);
        return ok("u", u.id, "at", u.token, "lpk", lpk);
    }

    private JsonObject siwp(Req r) throws Fail {
        User u = phones.get(r.p("m"));
        if (u == null) throw new Fail("该手机号未注册");
        if (!u.pass.equals(r.p("p"))) throw new Fail("密码有误");
        return ok("u", u.id, "at", u.token, "lpk", lpk, "nick", u.nick, "ava", u.ava);
    }

    private JsonObject siwt(Req r) throws Fail {
        User u = users.get(r.p("u"));
        String token = null;
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            token = new String(c.doFinal(Base64.getMimeDecoder().decode(r.p("t"))), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // not encrypted with lpk: no login
        }
        if (u == null || !u.token.equals(token)) throw new Fail("登录已失效");
        return ok("nick", u.nick, "ava", u.ava);
    }

    private User user(Req r) throws Fail {
        User u = users.get(r.p("u"));
        if (u == null) throw new Fail("未登录");
        return u;
    }

    private JsonObject pass(Req r) throws Fail {
        User u = user(r);
        if (!u.pass.equals(r.p("op"))) throw new Fail("原密码有误");
        if (r.p("np").isEmpty()) throw new Fail("新密码不能为空");
        u.pass = r.p("np");
        return ok();
    }

    private JsonObject nick(Req r) throws Fail {
        if (r.p("v").isBlank()) throw new Fail("昵称不能为空");
        user(r).nick = r.p("v");
        return ok();
    }

    private JsonObject ava(Req r) throws Fail {
        User u = user(r);
        byte[] f = r.files.get("f");
        if (f == null || f.length == 0) throw new Fail("请选择头像");
        String name = u.id + "-" + imageSeq++ + ".jpg";
        images.put(name, f);
        u.ava = "http://" + r.host + "/img/" + name;
        return ok("ava", u.ava);
    }

    // ---- articles and comments

    private JsonObject as(Req r) throws Fail {
        JsonPrimitive sub = new JsonPrimitive(num(r.p("sub")));
        if (tabs.asList().stream().noneMatch(t -> t.getAsJsonObject().get("id").equals(sub))) {
            throw new Fail("栏目不存在");
        }
        List<JsonObject> list = articles.values().stream().filter(a -> a.getAsJsonArray("subs").contains(sub))
                .sorted(Comparator.comparingLong(a -> -a.get("deploy_at").getAsLong())).toList();
        return ok("as", slice(list, a -> a.get("_id").getAsString(), r).stream().map(a -> {
            JsonObject o = a.deepCopy();
            o.remove("subs");
            o.remove("text");
            o.addProperty("url", "http://" + r.host + "/page/" + a.get("_id").getAsString());
            return o;
        }).toList());
    }

    private static String page(JsonObject a) {
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(a.get("title").getAsString())).append("</title></head><body><h1>")
                .append(esc(a.get("title").getAsString())).append("</h1><p>").append(esc(a.get("poster").getAsString()))
                .append(' ').append(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                        .format(Instant.ofEpochSecond(a.get("deploy_at").getAsLong()).atZone(ZONE))).append("</p>");
        for (String p : a.get("text").getAsString().split("\\|")) s.append("<p>").append(esc(p)).append("</p>");
        return s.append("</body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** d=v: the first page; d=^: the page after the item `id` (empty if unknown or at the end). */
    private static <T> List<T> slice(List<T> list, Function<T, String> id, Req r) throws Fail {
        int from = switch (r.p("d")) {
            case "v" -> 0;
            case "^" -> IntStream.range(0, list.size()).filter(i -> id.apply(list.get(i)).equals(r.p("id")))
                    .map(i -> i + 1).findFirst().orElse(list.size());
            default -> throw new Fail("参数有误");
        };
        return list.subList(from, Math.min(from + PAGE, list.size()));
    }

    private JsonObject target(String kind, Req r) throws Fail {
        JsonObject t = (kind.equals("a") ? articles : resources).get(r.p(kind));
        if (t == null) throw new Fail(kind.equals("a") ? "文章不存在" : "影视不存在");
        return t;
    }

    private Comment addComment(String on, String uid, String nick, String ava, String content) {
        Comment c = new Comment();
        c.seq = commentSeq++;
        c.id = "c" + c.seq;
        c.on = on;
        c.uid = uid;
        c.nick = nick;
        c.ava = ava;
        c.content = content;
        c.at = now();
        comments.add(c);
        JsonObject t = (on.startsWith("a/") ? articles : resources).get(on.substring(2));
        t.addProperty("comment_cnt", t.get("comment_cnt").getAsInt() + 1);
        return c;
    }

    /** A comment as answered; a user's comment shows the user's present nick and avatar. */
    private JsonObject out(Comment c) {
        User u = users.get(c.uid);
        return obj("_id", c.id, "uid", c.uid, "nick", u == null ? c.nick : u.nick, "ava", u == null ? c.ava : u.ava,
                "content", c.content, "vote_cnt", c.votes, "create_at", c.at);
    }

    private List<Comment> commentsOn(String kind, Req r) {
        String on = kind + "/" + r.p(kind);
        return comments.stream().filter(c -> c.on.equals(on)).sorted(NEWEST).toList();
    }

    private JsonObject comments(String kind, Req r) throws Fail {
        target(kind, r);
        return ok("cs", slice(commentsOn(kind, r), c -> c.id, r).stream().map(this::out).toList());
    }

    private JsonObject comment(String kind, Req r) throws Fail {
        target(kind, r);
        User u = user(r);
        if (r.p("c").isBlank()) throw new Fail("评论内容不能为空");
        if (u.nick.isEmpty()) throw new Fail("您未设置昵称");
        return ok("id", addComment(kind + "/" + r.p(kind), u.id, u.nick, u.ava, r.p("c")).id);
    }

    private JsonObject uncomment(String kind, Req r) throws Fail {
        JsonObject t = target(kind, r);
        User u = user(r);
        Comment c = commentsOn(kind, r).stream().filter(x -> x.id.equals(r.p("id"))).findFirst().orElse(null);
        if (c == null) throw new Fail("评论不存在");
        if (!c.uid.equals(u.id)) throw new Fail("只能删除自己的评论");
        comments.remove(c);
        t.addProperty("comment_cnt", t.get("comment_cnt").getAsInt() - 1);
        return ok();
    }

    private JsonObject vote(Req r) throws Fail {
        Comment c = comments.stream().filter(x -> x.id.equals(r.p("id"))).findFirst().orElse(null);
        if (c == null) throw new Fail("评论不存在");
        if (!c.voters.add(r.p("uu"))) throw new Fail("您已为该评论点过赞");
        return ok("vote", ++c.votes);
    }

    private JsonObject report(Req r) throws Fail {
        if (!articles.containsKey(r.p("id"))) throw new Fail("文章不存在");
        reports.add(new String[] {r.p("uu"), r.p("id"), String.valueOf(num(r.p("t"))), r.p("c")});
        return ok();
    }

    private JsonObject feedback(Req r) throws Fail {
        if (r.p("c").isBlank()) throw new Fail("反馈内容不能为空");
        feedbacks.add(new String[] {r.p("uu"), r.p("c")});
        return ok();
    }

    // ---- films and series

    private JsonObject rfs(Req r) {
        IntSummaryStatistics y = resources.values().stream().mapToInt(x -> x.get("year").getAsInt())
                .summaryStatistics();
        return ok("fs", obj("years", obj("begin", y.getMin(), "end", y.getMax())));
    }

    private JsonObject rs(Req r) throws Fail {
        int t = num(r.p("t")), p = pageNo(r);
        String y = r.p("y"), c = r.p("c"), c2 = r.p("c2"), key = switch (r.p("s")) {
            case "按热度" -> "vote_cnt";
            case "按最新" -> "publish_at";
            case "按评分" -> "douban_score";
            default -> throw new Fail("参数有误");
        };
        Comparator<JsonObject> order = key.equals("publish_at")
                ? Comparator.comparing(x -> x.get(key).getAsString())
                : Comparator.comparingDouble(x -> x.get(key).getAsDouble());
        List<JsonObject> list = resources.values().stream()
                .filter(x -> x.get("type").getAsInt() == t && (y.equals(ALL) || y.equals(x.get("year").getAsString()))
                        && has(x, "categories", c) && has(x, "countries", c2))
                .sorted(order.reversed()).toList();
        return ok("rs", page(list, p).stream().map(x -> out(x, r)).toList(), "p", p);
    }

    private static boolean has(JsonObject x, String k, String v) {
        return v.equals(ALL) || x.getAsJsonArray(k).contains(new JsonPrimitive(v));
    }

    private JsonObject sr(Req r) throws Fail {
        String k = r.p("k").trim().toLowerCase();
        int p = pageNo(r);
        if (k.isEmpty()) throw new Fail("请输入关键词");
        List<JsonObject> list = resources.values().stream()
                .filter(x -> Stream.of("title", "original_title", "other_titles", "directors", "casts").map(x::get)
                        .flatMap(e -> e.isJsonArray() ? e.getAsJsonArray().asList().stream() : Stream.of(e))
                        .anyMatch(e -> e.getAsString().toLowerCase().contains(k)))
                .sorted(Comparator.comparingLong(x -> -x.get("vote_cnt").getAsLong())).toList();
        return ok("rs", page(list, p).stream().map(x -> out(x, r)).toList(), "p", p);
    }

    /** A resource as answered, with is_follow for the device uu. */
    private JsonObject out(JsonObject x, Req r) {
        JsonObject o = x.deepCopy();
        o.addProperty("is_follow", followed(r).contains(x.get("_id").getAsString()) ? 1 : 0);
        return o;
    }

    private JsonObject resource(Req r) throws Fail {
        JsonObject x = resources.get(r.p("id"));
        if (x == null) throw new Fail("影视不存在");
        List<Comment> hot = comments.stream().filter(c -> c.on.equals("r/" + r.p("id")))
                .sorted(Comparator.<Comment>comparingInt(c -> -c.votes).thenComparing(NEWEST)).limit(3).toList();
        return ok("r", out(x, r), "hcs", hot.stream().map(this::out).toList());
    }

    private JsonObject follow(Req r) throws Fail {
        if (!resources.containsKey(r.p("id"))) throw new Fail("影视不存在");
        followed(r).add(r.p("id"));
        return ok();
    }

    private Set<String> followed(Req r) {
        return follows.computeIfAbsent(r.p("uu"), k -> new LinkedHashSet<>());
    }

    private JsonObject unfollow(Req r) {
        followed(r).remove(r.p("id"));
        return ok();
    }

    /** The followed resources, the latest followed first. */
    private JsonObject followList(Req r) {
        List<String> ids = new ArrayList<>(followed(r));
        Collections.reverse(ids);
        return ok("fs", ids.stream().map(id -> out(resources.get(id), r)).toList());
    }

    // ---- helpers

    private static <T> List<T> page(List<T> list, int p) {
        int from = (int) Math.min((p - 1L) * PAGE, list.size());
        return list.subList(from, Math.min(from + PAGE, list.size()));
    }

    private static int pageNo(Req r) throws Fail {
        int p = num(r.p("p"));
        if (p < 1) throw new Fail("参数有误");
        return p;
    }

    private static int num(String s) throws Fail {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fail("参数有误");
        }
    }

    private static void def(JsonObject o, String k, Object v) {
        if (!o.has(k)) o.add(k, GSON.toJsonTree(v));
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject ok(Object... kv) {
        JsonObject o = obj("s", 1);
        obj(kv).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
