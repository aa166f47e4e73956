/*
 * Local stand-in for the portal server that the MIDlets talk to (001_reader's EnglishMIDlet and
 * 002_com's NbaMIDlet). It is not the real server: a small in-memory replacement for local runs
 * and tests, seeded from portal-data.txt (see PortalData).
 *
 * Protocol: each servlet sits at /<Name>Servlet and takes a POST body of "[$TAG]value" pairs,
 * user text sent as \\uXXXX escapes. Every reply except images is one DataOutputStream.writeUTF
 * string: "[$RET]d" (one digit, 0 = success) followed on success by records
 * "[$TYPE]01[$ITEM01]v1...[$ITEM10]v10[~]". MoGetImgServlet answers raw PNG bytes. Always HTTP 200.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import portal.PortalData.Account;
import portal.PortalData.Topic;

public final class PortalServer {
    private static final Pattern TAG = Pattern.compile("\\[\\$([A-Z0-9_]+)\\]");
    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
    static final String[] SEX = {"男", "女", "保密"};

    /** The whole state: accounts, book tables, forum and mail. Package access for tests. */
    final PortalData data;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private volatile boolean log;
    private byte[] png;

    private PortalServer(int port, PortalData data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0 = any free port) with the bundled seed data. */
    public static PortalServer start(int port) throws IOException {
        try (InputStream in = PortalServer.class.getResourceAsStream("portal-data.txt")) {
            return new PortalServer(port, new PortalData(in));
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.log = true;
        System.out.println("portal stand-in listening on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) in.write(buf, 0, n);
            String body = new String(in.toByteArray(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] out;
            if (name.startsWith("MoGetImgServlet")) {
                out = png();
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                String reply;
                try {
                    reply = name.endsWith("Servlet")
                            ? answer(name.substring(0, name.length() - 7), parse(body)) : fail(9);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = fail(9);
                }
                out = writeUtf(reply);
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            }
            if (log) {
                System.out.println(name + " " + body + (out.length > 2 && out[2] == '[' ? " -> "
                        + new String(out, 2, out.length - 2, StandardCharsets.UTF_8) : ""));
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    /** Splits "[$TAG]value..." into a map and decodes the \\uXXXX escapes of every value. */
    static Map<String, String> parse(String body) {
        Map<String, String> q = new HashMap<>();
        Matcher m = TAG.matcher(body);
        String key = null;
        int from = 0;
        while (m.find()) {
            if (key != null) q.put(key, unescape(body.substring(from, m.start())));
            key = m.group(1);
            from = m.end();
        }
        if (key != null) q.put(key, unescape(body.substring(from)));
        return q;
    }

    static String unescape(String s) {
        Matcher m = ESCAPE.matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement(
                    String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(b).toString();
    }

    private static byte[] writeUtf(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        try {
            out.writeUTF(s);
        } catch (IOException tooLong) {
            b.reset();
            out.writeUTF(fail(9));
        }
        return b.toByteArray();
    }

    /** A blank 160x80 PNG: the viewer cuts two 80x80 frames out of it. */
    private synchronized byte[] png() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
            int[] white = new int[160 * 80];
            Arrays.fill(white, 0xFFFFFF);
            img.setRGB(0, 0, 160, 80, white, 0, 160);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            png = b.toByteArray();
        }
        return png;
    }

    // ---- reply building ----

    static String fail(int code) {
        return "[$RET]" + code;
    }

    /** One record of ten items; missing items are empty, markers inside values are defused. */
    static String[] rec(Object... v) {
        String[] r = new String[10];
        for (int i = 0; i < 10; i++) {
            String s = i < v.length && v[i] != null ? String.valueOf(v[i]) : "";
            r[i] = s.replace("[~]", "[~ ]").replace("[$", "[ $");
        }
        return r;
    }

    /** RET 0 and the records; an empty list is a bare "[$TYPE]", which both clients parse as empty. */
    static String ok(List<String[]> rows) {
        StringBuilder b = new StringBuilder("[$RET]0");
        if (rows.isEmpty()) b.append("[$TYPE]");
        for (String[] r : rows) {
            b.append("[$TYPE]01");
            for (int i = 0; i < 10; i++) {
                b.append(i < 9 ? "[$ITEM0" : "[$ITEM").append(i + 1).append(']').append(r[i]);
            }
            b.append("[~]");
        }
        return b.toString();
    }

    static String ok(String[] row) {
        return ok(Collections.singletonList(row));
    }

    private static String v(Map<String, String> q, String tag) {
        String s = q.get(tag);
        return s == null ? "" : s.trim();
    }

    /** A numeric value in canonical form ("02" -> "2"), or the trimmed text if not a number. */
    private static String n(Map<String, String> q, String tag) {
        return PortalData.norm(v(q, tag));
    }

    static String[] person(Account a) {
        return rec(a.id, a.nick, SEX[a.sex], a.status, a.city, a.online ? "1" : "0");
    }

    // ---- the servlets ----

    synchronized String answer(String servlet, Map<String, String> q) {
        PortalData d = data;
        Account me = d.accounts.get(v(q, "FUNP_ID"));
        String board = PortalData.norm(d.setting("nbaBoard"));
        if (servlet.startsWith("MoBook") && !servlet.equals("MoBookRegiste")
                && !PortalData.norm(d.setting("book")).equals(n(q, "BOOK_NO"))) {
            return fail(1); // the stand-in serves one book
        }
        List<String[]> rows = new ArrayList<>();
        switch (servlet) {
            case "MoBookRegiste": {
                String nick = v(q, "NICK");
                String pwd = v(q, "PWD");
                if (nick.isEmpty() || pwd.isEmpty()) return fail(1);
                Account a = d.register(nick, pwd);
                return ok(rec(a.id, a.password));
            }
            case "MoBookLogin":
            case "MoNbaLogin":
                if (me == null || !me.password.equals(v(q, "FUNP_PWD"))) return fail(1);
                me.online = true;
                if (servlet.equals("MoBookLogin")) { // always trial: ITEM03 "1", ITEM04 the limit
                    return ok(rec(me.nick, me.chapter, "1", d.setting("trialLimit")));
                }
                return ok(rec(me.nick, me.id, me.mobile, me.city, "", "", "", SEX[me.sex], me.status,
                        "欢迎你," + me.nick + "! 你有" + me.inbox.size() + "封新邮件等待收取."));
            case "MoLogout":
            case "MoNbaLogout":
                if (me == null) return fail(1);
                me.online = false;
                return ok(rec(me.nick + ",再见! 你有" + me.friends.size() + "位好友,欢迎常回来看看."));
            case "MoMobileGetPwd":
                for (Account a : d.accounts.values()) {
                    if (!a.mobile.isEmpty() && a.mobile.equals(v(q, "FUNP_MO"))
                            && a.nick.equals(v(q, "FUNP_NM"))) {
                        return ok(rec(a.id, a.password));
                    }
                }
                return fail(1);
            case "MoModifyData": {
                String nick = v(q, "FUNP_NM");
                if (me == null || nick.isEmpty()) return fail(1);
                me.nick = nick;
                me.sex = PortalData.sex(v(q, "SEX"));
                return ok(rec(me.nick, SEX[me.sex]));
            }

            // -- the reading game: one book from the data file, per-account progress and boxes --
            case "MoBookGetChapter": {
                String[] c = d.chapters.get(n(q, "CHAPTER"));
                return c == null ? fail(1) : ok(rec(c[1], c[2], c[6], c[3], c[4], c[5]));
            }
            case "MoBookGetKey": {
                String[] k = d.keys.get(n(q, "KEY"));
                return k == null ? fail(1) : ok(rec(k[1], k[2], k[3], k[4], k[5], k[6]));
            }
            case "MoBookGetTask": {
                String[] t = d.tasks.get(n(q, "TASK"));
                return t == null ? fail(1) : ok(rec(t[1], t[2], t[3], t[4], t[5], t[6], t[7], "0"));
            }
            case "MoBookGetTitle": { // the chapters already passed: 1 .. current-1
                int now = PortalData.toInt(n(q, "CHAPTER"), 0);
                for (String[] c : d.chapters.values()) {
                    if (Integer.parseInt(c[0]) < now) rows.add(rec(c[0], c[1]));
                }
                return ok(rows);
            }
            case "MoBookGetChapterKey": {
                String c = n(q, "CHAPTER");
                String[] ch = d.chapters.get(c);
                String[] k = d.chapterKeys.get(c);
                if (ch == null) return fail(1);
                return k == null ? ok(rec(ch[1] + "\n" + ch[2], 0, "", "", 0, 0, "", "", 0))
                        : ok(rec(k[1], k[2], k[3], k[4], 0, k[5], k[6], k[7], k[8]));
            }
            case "MoBookUpdateChapter": {
                String c = n(q, "CHAPTER");
                if (me == null || !d.chapters.containsKey(c)) return fail(1);
                // every account is on trial: progress is never stored past the limit
                me.chapter = Math.min(Integer.parseInt(c), PortalData.toInt(d.setting("trialLimit"), 1));
                return ok(rec(me.chapter));
            }
            case "MoBookGetCard":
            case "MoBookAddCard":
            case "MoBookDelCard": {
                String p = n(q, "PRODUCT_ID");
                if (me == null) return fail(1);
                if (servlet.equals("MoBookAddCard")) {
                    if (!d.cards.containsKey(p)) return fail(2);
                    if (!me.cards.contains(p)) me.cards.add(p);
                } else if (servlet.equals("MoBookDelCard")) {
                    me.cards.remove(p);
                }
                for (String id : me.cards) {
                    String[] c = d.cards.get(id);
                    rows.add(rec(c[0], c[1], c[2], c[3], c[4]));
                }
                return ok(rows);
            }
            case "MoBookGetGiftCard":
            case "MoBookAddGiftCard":
            case "MoBookDelGiftCard": {
                String g = v(q, "PRODUCT_ID");
                if (me == null) return fail(1);
                if (servlet.equals("MoBookAddGiftCard") && me.gifts.size() < 8) {
                    d.giveGift(me);
                } else if (servlet.equals("MoBookDelGiftCard") && !g.equals("1") && !g.equals("2")) {
                    me.gifts.removeIf(x -> x[0].equals(g)); // gifts "1" and "2" are keepsakes
                }
                for (String[] x : me.gifts) rows.add(rec(x[0], x[1], x[2], x[3]));
                return ok(rows);
            }
            case "MoBookGetActor":
                for (String[] a : d.actors.values()) rows.add(rec(a[0], a[1], a[2]));
                return ok(rows);
            case "MoBookGetRule":
                return ok(rec(d.text("rules")));
            case "MoBookRank":
                return ok(rec(rank()));

            // -- forum: reader groups plus one board shared by the MoNba* servlets --
            case "MoForumTitleList":
                for (String[] g : d.groups.values()) rows.add(rec(g[0], g[1]));
                return ok(rows);
            case "MoThreadTitleList":
            case "MoNbaThreadTitleList": {
                String group = servlet.startsWith("MoNba") ? board : n(q, "GROUP_CD");
                for (Topic t : d.topics.values()) {
                    if (t.group.equals(group)) {
                        rows.add(0, rec(t.id, t.title)); // newest first
                    }
                }
                return ok(rows);
            }
            case "MoThreadCont": {
                Topic t = d.topics.get(n(q, "THREAD_ID"));
                return t == null ? fail(1) : ok(rec(t.text));
            }
            case "MoThreadUserList": {
                Topic t = d.topics.get(n(q, "THREAD_ID"));
                if (t == null) return fail(1);
                for (String id : t.posters) rows.add(person(d.accounts.get(id)));
                return ok(rows);
            }
            case "MoNewThread":
            case "MoNbaNewThread": {
                String group = servlet.startsWith("MoNba") ? board : n(q, "GROUP_CD");
                String title = v(q, "THREAD_TITLE");
                if (me == null) return fail(1);
                if (title.isEmpty() || !d.groups.containsKey(group)) return fail(2);
                Topic t = d.topic(null, group, title);
                d.append(t, me, title);
                return ok(rec(t.id, t.title));
            }
            case "MoReplyThreadl":
            case "MoNbaReplyThread": { // the thread id decides; the group code sent is not used
                Topic t = d.topics.get(n(q, "THREAD_ID"));
                String text = v(q, "REPLY_CONT");
                if (me == null || t == null) return fail(1);
                if (text.isEmpty()) return fail(2);
                d.append(t, me, text);
                return ok(rec(t.id, t.title));
            }

            // -- mail: messages and gifts become notices, each handed out once --
            case "MoGamePostMessage":
            case "MoPostMessage":
            case "MoGamePostGift": {
                Account from = d.accounts.get(v(q, "SFUNP_ID"));
                Account to = d.accounts.get(v(q, "RFUNP_ID"));
                String text = v(q, "NOT_CONT");
                if (from == null || to == null) return fail(1);
                String subject = text.length() > 10 ? text.substring(0, 10) + "…" : text;
                String picture = "0";
                String attachment = "";
                if (servlet.equals("MoGamePostGift")) {
                    String[] g = from.gift(v(q, "GIFT_ID"));
                    if (g == null) return fail(3);
                    subject = "礼物:" + g[1];
                    picture = g[2];
                    attachment = g[1] + ": " + g[3];
                } else if (text.isEmpty()) {
                    return fail(2);
                }
                String[] notice = rec(from.id, ++d.noticeSeq, subject, text, PortalData.now(),
                        from.id, from.nick, "0", picture, attachment);
                to.inbox.add(notice);
                return ok(rec(notice[1], to.id));
            }
            case "MoNotList": {
                int max = PortalData.toInt(v(q, "ROWS"), 0);
                if (me == null || max <= 0 || me.inbox.isEmpty()) return fail(1);
                while (rows.size() < max && !me.inbox.isEmpty()) rows.add(me.inbox.poll());
                return ok(rows);
            }

            // -- friends --
            case "MoFriendList":
                if (me == null) return fail(1);
                for (String id : me.friends) rows.add(person(d.accounts.get(id)));
                return ok(rows);
            case "MoAddFriend": {
                Account other = d.accounts.get(v(q, "OFUNP_ID"));
                if (me == null || me == other) return fail(3);
                if (other == null) return fail(1); // no such number
                me.friends.add(other.id);
                return ok(person(other));
            }
            case "MoDelFriend":
                if (me == null) return fail(2);
                return me.friends.remove(v(q, "OFUNP_ID")) ? ok(rec(v(q, "OFUNP_ID"))) : fail(1);

            // -- NBA news, schedule and live room --
            case "MoGetNbanewsList":
                for (String[] x : d.news.values()) rows.add(rec(x[0], x[1], x[2]));
                return ok(rows);
            case "MoGetNbaplan":
                return ok(rec(d.text("schedule")));
            case "MoGetNbaroom": {
                long online = d.accounts.values().stream().filter(a -> a.online).count();
                return ok(rec(d.text("live") + "\n(在线球迷: " + online + "人)"));
            }
            default:
                return fail(9);
        }
    }

    /** Accounts by chapter reached, then by task-box items, then by id. */
    private String rank() {
        List<Account> all = new ArrayList<>(data.accounts.values());
        all.sort(Comparator.comparingInt((Account a) -> -a.chapter)
                .thenComparingInt(a -> -a.cards.size()).thenComparing(a -> a.id));
        StringBuilder b = new StringBuilder(data.setting("rankTitle"));
        for (int i = 0; i < all.size() && i < 10; i++) {
            Account a = all.get(i);
            b.append('\n').append(i + 1).append(". ").append(a.nick).append('[').append(a.id).append("] 第")
                    .append(a.chapter).append("节, 宝物").append(a.cards.size()).append("件");
        }
        return b.toString();
    }
}
