/*
 * Local stand-in for the portal server that the MIDlets talk to: its state (accounts, boxes,
 * forum, mail) and the loader of the seed data file portal-data.txt. In memory only; a restart
 * starts again from the file.
 */
package portal;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

final class PortalData {
    /** Thread text is cut from the front past this many chars, so a reply stays under writeUTF's 64 KB. */
    private static final int MAX_THREAD_TEXT = 20000;

    final Map<String, String> settings = new HashMap<>();
    final Map<String, String> texts = new HashMap<>();
    final Map<String, String[]> chapters = new LinkedHashMap<>();
    final Map<String, String[]> keys = new LinkedHashMap<>();
    final Map<String, String[]> tasks = new LinkedHashMap<>();
    final Map<String, String[]> chapterKeys = new LinkedHashMap<>();
    final Map<String, String[]> cards = new LinkedHashMap<>();
    final Map<String, String[]> actors = new LinkedHashMap<>();
    final Map<String, String[]> groups = new LinkedHashMap<>();
    final Map<String, String[]> news = new LinkedHashMap<>();
    final List<String[]> giftCatalogue = new ArrayList<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    int noticeSeq;
    private int giftSeq = 300;
    private int topicSeq;

    static final class Account {
        String id, password, nick, mobile = "", city = "", status = "";
        int sex = 2, chapter;
        boolean online;
        final Set<String> friends = new LinkedHashSet<>();
        /** Task box: product ids of [cards]. */
        final List<String> cards = new ArrayList<>();
        /** Gift box: {gift id, name, picture id, text}. */
        final List<String[]> gifts = new ArrayList<>();
        /** Notices not yet handed out, as ten-item records. */
        final Deque<String[]> inbox = new ArrayDeque<>();

        String[] gift(String giftId) {
            for (String[] g : gifts) {
                if (g[0].equals(giftId)) return g;
            }
            return null;
        }
    }

    static final class Topic {
        String id, group, title;
        final StringBuilder text = new StringBuilder();
        /** Account ids of everyone who posted in the thread, in order of first post. */
        final Set<String> posters = new LinkedHashSet<>();
    }

    PortalData(InputStream in) throws IOException {
        Map<String, List<String>> sections = new HashMap<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> current = new ArrayList<>();
        for (String line; (line = r.readLine()) != null; ) {
            String t = line.trim();
            if (t.startsWith("[") && t.endsWith("]") && !t.startsWith("[$")) {
                current = sections.computeIfAbsent(t.substring(1, t.length() - 1), k -> new ArrayList<>());
            } else if (!t.isEmpty() && !t.startsWith("#")) {
                current.add(t);
            }
        }
        for (String line : list(sections, "settings")) {
            int eq = line.indexOf('=');
            settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        for (String name : new String[] {"rules", "schedule", "live"}) {
            texts.put(name, String.join("\n", list(sections, name)));
        }
        table(sections, "chapters", chapters);
        table(sections, "keys", keys);
        table(sections, "tasks", tasks);
        table(sections, "chapterkeys", chapterKeys);
        table(sections, "cards", cards);
        table(sections, "actors", actors);
        table(sections, "groups", groups);
        table(sections, "news", news);
        for (String line : list(sections, "gifts")) giftCatalogue.add(fields(line));
        for (String line : list(sections, "accounts")) {
            // id|password|nickname|mobile|sex|city|status|friend ids|gift positions
            String[] f = fields(line);
            Account a = new Account();
            a.id = f[0];
            a.password = f[1];
            a.nick = f[2];
            a.mobile = f[3];
            a.sex = sex(f[4]);
            a.city = f[5];
            a.status = f[6];
            a.chapter = toInt(setting("firstChapter"), 1);
            Collections.addAll(a.friends, split(f[7]));
            for (String pos : split(f[8])) addGift(a, Integer.parseInt(pos));
            accounts.put(a.id, a);
        }
        for (String line : list(sections, "threads")) {
            // thread id|group|author id|title|text; a row with a taken thread id is a reply
            String[] f = fields(line);
            Topic t = topics.containsKey(norm(f[0])) ? topics.get(norm(f[0])) : topic(f[0], f[1], f[3]);
            append(t, accounts.get(f[2]), f[4]);
        }
    }

    private static List<String> list(Map<String, List<String>> sections, String name) {
        List<String> l = sections.get(name);
        return l == null ? Collections.<String>emptyList() : l;
    }

    private static void table(Map<String, List<String>> sections, String name, Map<String, String[]> into) {
        for (String line : list(sections, name)) {
            String[] f = fields(line);
            into.put(norm(f[0]), f);
        }
    }

    private static String[] fields(String line) {
        String[] f = line.split("\\|", -1);
        for (int i = 0; i < f.length; i++) f[i] = f[i].trim().replace("\\n", "\n");
        return f;
    }

    private static String[] split(String list) {
        return list.isEmpty() ? new String[0] : list.split("\\s*,\\s*");
    }

    static String norm(String s) {
        try {
            return String.valueOf(Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return s.trim();
        }
    }

    static int toInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return otherwise;
        }
    }

    /** 0 male, 1 female, anything else 2 (not told). */
    static int sex(String s) {
        int x = toInt(s, 2);
        return x >= 0 && x <= 2 ? x : 2;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    String setting(String name) {
        String s = settings.get(name);
        return s == null ? "" : s;
    }

    String text(String name) {
        return texts.get(name);
    }

    Account register(String nick, String password) {
        int max = 10000;
        for (String id : accounts.keySet()) max = Math.max(max, toInt(id, 0));
        Account a = new Account();
        a.id = String.valueOf(max + 1);
        a.nick = nick;
        a.password = password;
        a.chapter = toInt(setting("firstChapter"), 1);
        addGift(a, 1);
        accounts.put(a.id, a);
        return a;
    }

    /** Puts gift number pos (1-based in [gifts]) in the box; positions 1 and 2 keep ids "1"/"2". */
    void addGift(Account a, int pos) {
        String[] c = giftCatalogue.get(pos - 1);
        String id = pos <= 2 ? String.valueOf(pos) : String.valueOf(++giftSeq);
        if (a.gift(id) == null) {
            a.gifts.add(new String[] {id, c[1], c[0], c[2]});
        }
    }

    /** The task reward: one of the catalogue's gifts from position 3 on, in turn. */
    void giveGift(Account a) {
        int first = giftCatalogue.size() > 2 ? 3 : 1;
        addGift(a, first + giftSeq % (giftCatalogue.size() - first + 1));
    }

    Topic topic(String id, String group, String title) {
        Topic t = new Topic();
        t.id = id != null ? norm(id) : String.valueOf(topicSeq + 1);
        t.group = norm(group);
        t.title = title;
        topicSeq = Math.max(topicSeq, toInt(t.id, topicSeq));
        topics.put(t.id, t);
        return t;
    }

    void append(Topic t, Account who, String text) {
        if (t.text.length() > 0) t.text.append("\n--------\n");
        t.text.append(who.nick).append('[').append(who.id).append("] ").append(now()).append(":\n");
        t.text.append(text);
        t.posters.add(who.id);
        if (t.text.length() > MAX_THREAD_TEXT) t.text.delete(0, t.text.length() - MAX_THREAD_TEXT);
    }
}
