/*
 * Keeps the session and credential strings, shared collections and screen references that the
 * other screens read, and starts a thread that calls the garbage collector every five seconds
 * while running is true. At construction it reads stored credentials from the "fesStore" record
 * store and, if both are non-empty, loads notices from "noticeStore" into a table keyed by record
 * id. Notices are stored as one string of bracketed markers per record, written by addNotice and
 * updateNotice and read back by parseNotices. postRequest and fetchImage send POST requests with a
 * gateway host header. On failure postRequest returns a fixed code and fetchImage returns null.
 * destroyApp stops the thread, disconnects the host link and asks for a logout before ending the
 * MIDlet.
 */
package com.zalnevan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class NbaMIDlet extends MIDlet implements Runnable {

    final String serverUrl;
    final String gatewayHost;
    Display display = null;
    SplashCanvas splash = null;
    MenuCanvas mainScreen = null;
    MenuScreen loginForm = null;
    MenuScreen noticeForm = null;
    MenuScreen listForm = null;
    ChatScreen menuScreen = null;
    InputScreen settingsScreen = null;
    LoginScreen imageView = null;
    ChatScreen dialog = null;
    MenuScreen detailForm = null;
    ChatScreen helpScreen = null;
    /**
     * SplashCanvas connects this link and shows it as the current screen, and destroyApp
     * disconnects it.
     */
    HostConnection hostLink = new HostConnection(this, "wap.portal.example");
    String userId;
    String sessionId;
    String password;
    String token;
    String lastError;
    String lastResponse;
    String pendingRequest;
    String accountName;
    String accountCode;
    String captcha;
    String verifyCode;
    String mobileNumber;
    /**
     * logout posts nothing unless this is true, and nothing in this class sets it.
     */
    boolean loggedIn;
    boolean busy;
    Hashtable notices;
    Vector pageItems;
    Vector itemCache;
    Vector imageList;
    Vector history;
    Vector requestQueue;
    /**
     * This is the loop condition of run(); destroyApp clears it so the collector thread ends after
     * its current sleep.
     */
    boolean running;

    public NbaMIDlet() {
        userId = "";
        sessionId = "";
        password = "";
        token = "";
        lastError = "";
        lastResponse = "";
        pendingRequest = "";
        accountName = "";
        accountCode = "";
        captcha = "";
        verifyCode = "";
        mobileNumber = "";
        loggedIn = false;
        busy = false;
        serverUrl = "http://10.0.0.172:80";
        gatewayHost = "203.0.113.22:80";
        notices = new Hashtable();
        pageItems = new Vector();
        itemCache = new Vector();
        imageList = new Vector();
        history = new Vector();
        requestQueue = new Vector();
        running = true;
        display = Display.getDisplay(this);
        splash = new SplashCanvas(this);
        // This runs after notices is created, so when no credentials are stored notices stays an
        // empty table rather than null.
        loadSettings();
    }

    public void startApp() {
        // Only the first start: a resume after pauseApp keeps the collector thread and the screen
        // shown.
        if (display.getCurrent() == null) {
            (new Thread(this)).start();
            display.setCurrent(splash);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // mainScreen is built on a separate thread after the splash screen, so it may still be
        // null here.
        running = false;
        if (mainScreen != null) {
            mainScreen.hasUnread = false;
            mainScreen.loading = false;
        }
        hostLink.disconnect();
        // sessionId is passed as the function id; logout only posts when loggedIn is true.
        logout(sessionId);
        notifyDestroyed();
    }

    public void loadSettings() {
        RecordStoreHelper helper = new RecordStoreHelper();
        RecordStore store = helper.openStore("fesStore", true);
        // Record 1 holds sessionId and record 2 password; only the presence of record 1 is checked
        // before both are read.
        if (helper.hasRecord(store, 1)) {
            sessionId = helper.readRecord(store, 1);
            password = helper.readRecord(store, 2);
        }
        // Notices load only when both stored values are non-empty; otherwise the empty table from
        // the constructor stays.
        if (sessionId.length() > 0 && password.length() > 0) {
            notices = loadNotices();
        }
        helper.closeStore(store);
        store = null;
        helper = null;
    }

    // Each record is "[$TYPE]..[$ITEM01]..[$ITEM10]..[~]"; segments are split on "[~]".
    public Vector parseNotices(String s) {
        Vector result = new Vector();
        int end = s.indexOf("[~]");
        MailItem item = null;
        String segment = null;
        while (end != -1) {
            // The segment keeps its closing "[~]" so that p11 below finds the end of the last
            // field inside it.
            segment = s.substring(0, end + 3);
            item = new MailItem();
            int p1 = segment.indexOf("[$ITEM01]");
            int p2 = segment.indexOf("[$ITEM02]");
            int p3 = segment.indexOf("[$ITEM03]");
            int p4 = segment.indexOf("[$ITEM04]");
            int p5 = segment.indexOf("[$ITEM05]");
            int p6 = segment.indexOf("[$ITEM06]");
            int p7 = segment.indexOf("[$ITEM07]");
            int p8 = segment.indexOf("[$ITEM08]");
            int p9 = segment.indexOf("[$ITEM09]");
            int p10 = segment.indexOf("[$ITEM10]");
            int p11 = segment.indexOf("[~]");
            // Offset 7 skips the seven-character "[$TYPE]" marker and each "[$ITEMnn]" marker is
            // nine characters, hence p + 9; for "[$TYPE]01[$ITEM01]..." the type is "01". If a
            // segment lacks a marker, indexOf gives -1 and substring throws, which loadNotices
            // catches per record.
            item.setType(segment.substring(7, p1));
            item.setTitle(segment.substring(p1 + 9, p2));
            item.setAuthor(segment.substring(p2 + 9, p3));
            item.setDate(segment.substring(p3 + 9, p4));
            item.setFlag(segment.substring(p4 + 9, p5));
            item.setCategory(segment.substring(p5 + 9, p6));
            item.setPriority(segment.substring(p6 + 9, p7));
            item.setLocation(segment.substring(p7 + 9, p8));
            item.setReadState(segment.substring(p8 + 9, p9));
            item.setNumber(segment.substring(p9 + 9, p10));
            item.setContent(segment.substring(p10 + 9, p11));
            result.addElement(item);
            // Dropping the parsed segment with its "[~]" lets the next indexOf find the following
            // record; input with no "[~]" yields an empty vector.
            s = s.substring(end + 3);
            end = s.indexOf("[~]");
        }
        item = null;
        segment = null;
        return result;
    }

    public Hashtable loadNotices() {
        Hashtable result = new Hashtable();
        // A malformed record is left out and the others still load. Any other exception stops
        // loading, and the table then holds only the records read before it.
        try {
            RecordStoreHelper helper = new RecordStoreHelper();
            RecordStore store = helper.openStore("noticeStore", true);
            RecordEnumeration iter = helper.enumerate(store);
            MailItem item = null;
            while (iter.hasNextElement()) {
                // Keys are record ids, the same ids that loadNotice, updateNotice and deleteNotice
                // take.
                int recordId = iter.nextRecordId();
                try {
                    // Each record holds one notice, so only the first parsed element is kept; an
                    // empty parse makes elementAt throw and the record is skipped.
                    item = (MailItem) parseNotices(helper.readRecord(store, recordId)).elementAt(0);
                    result.put(new Integer(recordId), item);
                } catch (Exception e) {
                }
            }
            iter.destroy();
            helper.closeStore(store);
            store = null;
            helper = null;
            item = null;
            iter = null;
        } catch (Exception e) {
        }
        return result;
    }

    public MailItem loadNotice(int id) {
        RecordStoreHelper helper = new RecordStoreHelper();
        RecordStore store = helper.openStore("noticeStore", true);
        String s = helper.readRecord(store, id);
        helper.closeStore(store);
        store = null;
        helper = null;
        // Unlike loadNotices, nothing is caught here: a string with no complete record makes
        // elementAt(0) throw to the caller.
        return (MailItem) parseNotices(s).elementAt(0);
    }

    public int addNotice(MailItem item) {
        int id = -1;
        RecordStoreHelper helper = new RecordStoreHelper();
        RecordStore store = helper.openStore("noticeStore", true);
        // Only type "01" notices are stored; for any other type nothing is written and -1 is
        // returned.
        if (item.getType().equals("01")) {
            StringBuffer sb = new StringBuffer();
            sb.append("[$TYPE]");
            sb.append("01");
            sb.append("[$ITEM01]");
            sb.append(item.getTitle());
            sb.append("[$ITEM02]");
            sb.append(item.getAuthor());
            sb.append("[$ITEM03]");
            sb.append(item.getDate());
            sb.append("[$ITEM04]");
            sb.append(item.getFlag());
            sb.append("[$ITEM05]");
            sb.append(item.getCategory());
            sb.append("[$ITEM06]");
            sb.append(item.getPriority());
            sb.append("[$ITEM07]");
            sb.append(item.getLocation());
            sb.append("[$ITEM08]");
            // A new notice is stored with read state "0" whatever the item holds; updateNotice
            // writes the item's own read state.
            sb.append("0");
            sb.append("[$ITEM09]");
            sb.append(item.getNumber());
            sb.append("[$ITEM10]");
            sb.append(item.getContent());
            sb.append("[~]");
            // The returned record id is the key the other notice methods take.
            id = helper.addRecord(store, sb.toString());
            sb = null;
        }
        helper.closeStore(store);
        store = null;
        helper = null;
        return id;
    }

    public void updateNotice(int id, MailItem item) {
        RecordStoreHelper helper = new RecordStoreHelper();
        RecordStore store = helper.openStore("noticeStore", true);
        // For any type other than "01" the record is left unchanged.
        if (item.getType().equals("01")) {
            StringBuffer sb = new StringBuffer();
            sb.append("[$TYPE]");
            sb.append("01");
            sb.append("[$ITEM01]");
            sb.append(item.getTitle());
            sb.append("[$ITEM02]");
            sb.append(item.getAuthor());
            sb.append("[$ITEM03]");
            sb.append(item.getDate());
            sb.append("[$ITEM04]");
            sb.append(item.getFlag());
            sb.append("[$ITEM05]");
            sb.append(item.getCategory());
            sb.append("[$ITEM06]");
            sb.append(item.getPriority());
            sb.append("[$ITEM07]");
            sb.append(item.getLocation());
            sb.append("[$ITEM08]");
            sb.append(item.getReadState());
            sb.append("[$ITEM09]");
            sb.append(item.getNumber());
            sb.append("[$ITEM10]");
            sb.append(item.getContent());
            sb.append("[~]");
            helper.writeRecord(store, id, sb.toString());
            sb = null;
        }
        helper.closeStore(store);
        store = null;
        helper = null;
    }

    public void deleteNotice(int id) {
        RecordStoreHelper helper = new RecordStoreHelper();
        // The store is opened without the create flag, and the null check skips deletion when no
        // store is returned.
        RecordStore store = helper.openStore("noticeStore", false);
        if (store != null) {
            helper.deleteRecord(store, id);
            helper.closeStore(store);
        }
        store = null;
        helper = null;
    }

    public static Image loadImage(String name) {
        Image result = null;
        try {
            // Returns null when the resource cannot be read, so callers must handle a missing
            // image.
            result = Image.createImage(name);
        } catch (IOException e) {
        }
        return result;
    }

    public String postRequest(String url, String data) {
        String result = "";
        HttpConnection hc = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        try {
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            hc = (HttpConnection) Connector.open(url, 3, true);
            hc.setRequestMethod("POST");
            // Requests go through the WAP gateway, which forwards to this host.
            hc.setRequestProperty("X-Online-Host", gatewayHost);
            // A null or empty data sends the POST with no body.
            if (data != null && data.length() > 0) {
                output = hc.openDataOutputStream();
                output.write(data.getBytes());
            }
            input = hc.openDataInputStream();
            // readUTF expects a two-byte length prefix followed by modified UTF-8, so the reply
            // must be in that form.
            result = input.readUTF();
        } catch (Exception e) {
            // Any failure, including a reply not in that form, is returned as the string "-20001"
            // instead of an exception.
            result = "-20001";
        } finally {
            // Each close swallows its own IOException so the remaining streams and the connection
            // are still closed.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (hc != null) {
                try {
                    hc.close();
                } catch (IOException e) {
                }
            }
        }
        hc = null;
        input = null;
        output = null;
        return result;
    }

    public Image fetchImage(String type) {
        HttpConnection hc = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Image result = null;
        try {
            StringBuffer urlBuilder = new StringBuffer();
            hc = (HttpConnection) Connector.open(urlBuilder.append(serverUrl).append("/MoGetImgServlet").toString(), 3, true);
            hc.setRequestMethod("POST");
            hc.setRequestProperty("X-Online-Host", gatewayHost);
            output = hc.openDataOutputStream();
            // The requested type is the whole request body.
            output.write(type.getBytes());
            input = hc.openDataInputStream();
            // Bytes are collected one at a time until end of stream, so the full response is
            // buffered before it is decoded as an image.
            int data = input.read();
            while (data != -1) {
                bos.write(data);
                data = input.read();
            }
            result = Image.createImage(bos.toByteArray(), 0, bos.size());
            bos.close();
            bos = null;
        } catch (Exception e) {
            // Any network or decoding failure returns null to the caller.
            result = null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (hc != null) {
                try {
                    hc.close();
                } catch (IOException e) {
                }
            }
        }
        hc = null;
        input = null;
        output = null;
        return result;
    }

    static String toUnicodeEscape(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        StringBuffer buf = new StringBuffer();
        String hex = null;
        for (int i = 0; i < len; i++) {
            hex = Integer.toHexString(chars[i]);
            while (hex.length() < 4) {
                hex = new StringBuffer().append("0").append(hex).toString();
            }
            buf.append(new StringBuffer().append("\\u").append(hex).toString());
        }
        hex = null;
        return buf.toString();
    }

    @Override
    public void run() {
        while (running) {
            System.gc();
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * funcId follows the "[$FUNP_ID]" marker in the request body, and the server's reply is
     * discarded.
     */
    void logout(String funcId) {
        if (loggedIn) {
            StringBuffer urlBuilder = new StringBuffer(serverUrl);
            urlBuilder.append("/MoLogoutServlet");
            StringBuffer requestBuilder = new StringBuffer("[$FUNP_ID]");
            requestBuilder.append(funcId);
            String result = postRequest(urlBuilder.toString(), requestBuilder.toString());
            urlBuilder = null;
            requestBuilder = null;
            result = null;
        }
    }
}
