/*
 * Runs the application. The constructor picks the server URL, optionally from the Server-URL
 * application property, and restores a saved account and password from the fesStore record store.
 * It loads cached notices only when both values are present. Notices live in noticeStore, one per
 * record, as a tag-delimited string that addNotice and updateNotice write and parseNotices reads
 * back into MailItem objects. postRequest, fetchImage and logout talk to the server over HTTP
 * POST, and startApp launches a thread that calls the garbage collector every five seconds until
 * destroyApp clears running.
 */
package com.welvatia;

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
    Display display = null;
    SplashCanvas splash = null;

    MenuCanvas mainMenu = null;
    ForumScreen moreList = null;
    ForumScreen detailList = null;
    ForumScreen noticeList = null;
    ContentScreen contentScreen = null;
    ForumActionForm actionForm = null;
    LoginScreen loginScreen = null;
    ContentScreen promptScreen = null;
    ForumScreen threadUserList = null;
    ContentScreen userProfileScreen = null;

    LoadingCanvas loadingScreen = new LoadingCanvas(this, "portal.example");
    String previousAccount = "";
    String account = "";
    String password = "";
    String nickname = "";
    String gender = "";
    String sessionKey = "";
    String socialStatus = "";
    String statusText = "";
    String city = "";
    String dataCache = "";
    String pendingUpload = "";
    String sessionId = "";
    boolean loggedIn = false;
    boolean ready = false;

    /**
     * Maps a noticeStore record id, as an Integer, to the MailItem parsed from that record.
     */
    Hashtable noticeTable = new Hashtable();
    Vector noticeItems = new Vector();
    Vector listItems = new Vector();
    Vector menuItems = new Vector();
    Vector threadItems = new Vector();
    Vector pendingItems = new Vector();
    /**
     * Checked by run after each sleep; destroyApp clears it to end that thread.
     */
    boolean running = true;

    String serverIp = "203.0.113.10";
    String serverPort = "80";
    /**
     * Built from serverIp and serverPort when the object is created; the constructor can replace
     * it.
     */
    String serverUrl = "http://" + serverIp + ":" + serverPort;


    public NbaMIDlet() {
        this.display = Display.getDisplay(this);
        this.splash = new SplashCanvas(this);
        String url = this.getAppProperty("Server-URL");
        if (url != null) {
            this.serverUrl = url;
        }
        // Runs in the constructor, so the saved account and notices are in place before startApp.
        this.loadSavedLogin();
    }

    public void startApp() {
        // Only the first start: a resume after pauseApp keeps the collector thread and the screen
        // shown.
        if (this.display.getCurrent() == null) {
            Thread worker = new Thread(this);
            worker.start();
            this.display.setCurrent(this.splash);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Stops the collector loop and clears the main menu flags before logging out, and notifies
        // the platform last.
        this.running = false;
        if (this.mainMenu != null) {
            this.mainMenu.hasUnread = false;
            this.mainMenu.threadRunning = false;
        }

        this.loadingScreen.stop();
        // Sends a logout request only if loggedIn is set, and blocks on the network before
        // notifyDestroyed.
        this.logout(this.account);
        this.notifyDestroyed();
    }

    public void loadSavedLogin() {
        RecordStoreUtil store = new RecordStoreUtil();
        RecordStore record = store.openStore("fesStore", true);
        // Record 1 holds the account and record 2 the password; only record 1 is checked before
        // both are read.
        if (store.hasRecord(record, 1)) {
            this.account = store.readRecord(record, 1);
            this.password = store.readRecord(record, 2);
        }

        // Notices are loaded only when both account and password are non-empty.
        if (this.account.length() > 0 && this.password.length() > 0) {
            this.noticeTable = this.loadNotices();
        }

        store.closeStore(record);
        record = null;
    }

    // Splits "[~]"-terminated records and maps the [$ITEMnn] sections onto MailItem fields.
    public Vector parseNotices(String builder) {
        Vector items = new Vector();
        int cursor = builder.indexOf("[~]");
        String one = null;
        MailItem item = null;
        while (cursor != -1) {

            // Each piece keeps its "[~]" terminator, and text after the last terminator is
            // ignored; an empty string yields an empty Vector.
            one = builder.substring(0, cursor + 3);
            item = new MailItem();
            int item01Pos = one.indexOf("[$ITEM01]");
            int item02Pos = one.indexOf("[$ITEM02]");
            int item03Pos = one.indexOf("[$ITEM03]");
            int item04Pos = one.indexOf("[$ITEM04]");
            int item05Pos = one.indexOf("[$ITEM05]");
            int item06Pos = one.indexOf("[$ITEM06]");
            int item07Pos = one.indexOf("[$ITEM07]");
            int item08Pos = one.indexOf("[$ITEM08]");
            int item09Pos = one.indexOf("[$ITEM09]");
            int item10Pos = one.indexOf("[$ITEM10]");
            int endPos = one.indexOf("[~]");
            // Offset 7 skips the 7-character "[$TYPE]" prefix, and each +9 skips a 9-character
            // "[$ITEMnn]" tag, so "[$TYPE]01[$ITEM01]..." gives the code substring(7, 9), "01".
            // Tags must appear in order: a missing one makes indexOf return -1 and substring
            // throw, so field values must not contain these markers.
            item.setCode(one.substring(7, item01Pos));
            item.setTitle(one.substring(item01Pos + 9, item02Pos));
            item.setSender(one.substring(item02Pos + 9, item03Pos));
            item.setContent(one.substring(item03Pos + 9, item04Pos));
            item.setTime(one.substring(item04Pos + 9, item05Pos));
            item.setState(one.substring(item05Pos + 9, item06Pos));
            item.setType(one.substring(item06Pos + 9, item07Pos));
            item.setLink(one.substring(item07Pos + 9, item08Pos));
            item.setFlag(one.substring(item08Pos + 9, item09Pos));
            item.setSubject(one.substring(item09Pos + 9, item10Pos));
            item.setBody(one.substring(item10Pos + 9, endPos));
            items.addElement(item);
            // Drops the consumed piece so that the next indexOf finds the following record.
            builder = builder.substring(cursor + 3);
            cursor = builder.indexOf("[~]");
        }

        one = null;
        item = null;
        return items;
    }

    public Hashtable loadNotices() {
        Hashtable result = new Hashtable();
        try {
            RecordStoreUtil store = new RecordStoreUtil();
            RecordStore record1 = store.openStore("noticeStore", true);
            RecordEnumeration records = store.enumerateRecords(record1);
            // Reads every record in noticeStore, in the order the enumeration yields them.
            while (records.hasNextElement()) {
                int index = records.nextRecordId();
                try {
                    String content = store.readRecord(record1, index);
                    // Only the first MailItem of each record is kept, keyed by its record id.
                    Vector items = this.parseNotices(content);
                    MailItem item = (MailItem) items.elementAt(0);
                    result.put(new Integer(index), item);
                } catch (Exception unreadable) {
                    // a record that does not parse is left out; the others still load
                }
            }

            records.destroy();
            store.closeStore(record1);
            record1 = null;
            records = null;
        } catch (Exception nothing) {

        }

        // A failure outside a single record ends the loop, and the notices read so far are
        // returned.
        return result;
    }

    /**
     * Unlike loadNotices, errors propagate: a record that does not parse leaves the Vector empty,
     * and elementAt(0) throws.
     */
    public MailItem loadNotice(int index) {
        RecordStoreUtil store = new RecordStoreUtil();
        RecordStore record = store.openStore("noticeStore", true);
        String content = store.readRecord(record, index);
        store.closeStore(record);
        record = null;
        Vector items = this.parseNotices(content);
        return (MailItem) items.elementAt(0);
    }

    public int addNotice(MailItem item) {
        int index = -1;
        RecordStoreUtil store = new RecordStoreUtil();
        RecordStore record = store.openStore("noticeStore", true);
        // Only code "01" is stored; any other code writes nothing and returns -1, and otherwise
        // the method returns the value store.addRecord gives.
        if (item.getCode().equals("01")) {
            StringBuffer and = new StringBuffer();
            and.append("[$TYPE]01");
            and.append("[$ITEM01]");
            and.append(item.getTitle());
            and.append("[$ITEM02]");
            and.append(item.getSender());
            and.append("[$ITEM03]");
            and.append(item.getContent());
            and.append("[$ITEM04]");
            and.append(item.getTime());
            and.append("[$ITEM05]");
            and.append(item.getState());
            and.append("[$ITEM06]");
            and.append(item.getType());
            and.append("[$ITEM07]");
            and.append(item.getLink());
            and.append("[$ITEM08]");
            // A new notice always stores flag "0", while updateNotice writes the item's own flag
            // instead.
            and.append('0');
            and.append("[$ITEM09]");
            and.append(item.getSubject());
            and.append("[$ITEM10]");
            and.append(item.getBody());
            and.append("[~]");
            index = store.addRecord(record, and.toString());
            and = null;
        }

        store.closeStore(record);
        record = null;
        store = null;
        return index;
    }

    public void updateNotice(int index, MailItem item) {
        RecordStoreUtil store = new RecordStoreUtil();
        RecordStore record = store.openStore("noticeStore", true);
        // Rewrites the record in the same layout as addNotice; for any code other than "01" the
        // record stays as it is.
        if (item.getCode().equals("01")) {
            StringBuffer and = new StringBuffer();
            and.append("[$TYPE]01");
            and.append("[$ITEM01]");
            and.append(item.getTitle());
            and.append("[$ITEM02]");
            and.append(item.getSender());
            and.append("[$ITEM03]");
            and.append(item.getContent());
            and.append("[$ITEM04]");
            and.append(item.getTime());
            and.append("[$ITEM05]");
            and.append(item.getState());
            and.append("[$ITEM06]");
            and.append(item.getType());
            and.append("[$ITEM07]");
            and.append(item.getLink());
            and.append("[$ITEM08]");
            and.append(item.getFlag());
            and.append("[$ITEM09]");
            and.append(item.getSubject());
            and.append("[$ITEM10]");
            and.append(item.getBody());
            and.append("[~]");
            store.updateRecord(record, index, and.toString());
            and = null;
        }

        store.closeStore(record);
        record = null;
        store = null;
    }

    public void deleteNotice(int index) {
        RecordStoreUtil store = new RecordStoreUtil();
        // The store is opened without create, and the delete is skipped when openStore returns
        // null.
        RecordStore record = store.openStore("noticeStore", false);
        if (record != null) {
            store.deleteRecord(record, index);
            store.closeStore(record);
        }

        record = null;
        store = null;
    }

    public static Image loadImage(String source) {
        Image image = null;

        try {
            // Returns null when the resource cannot be read, so callers must handle a null image.
            image = Image.createImage(source);
        } catch (IOException ignored) {

        }

        return image;
    }

    // Posts the body and reads a single UTF string back; "-20001" signals a failed request.
    public String postRequest(String url, String source) {
        HttpConnection connection = null;
        DataOutputStream output = null;
        DataInputStream intputStream = null;
        String input = "";

        try {
            // The third argument asks for timeout exceptions, and the body is the string's bytes
            // in the platform's default encoding.
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            // A null or empty source sends a POST with no body.
            if (source != null && source.length() > 0) {
                output = connection.openDataOutputStream();
                output.write(source.getBytes());
            }

            intputStream = connection.openDataInputStream();
            // The response must be a two-byte length followed by modified UTF-8, as readUTF
            // expects; anything else ends in the catch.
            input = intputStream.readUTF();
        } catch (Exception e) {
            // The finally block still closes the streams and the connection before "-20001" is
            // returned.
            return "-20001";
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {

                }
            }

            if (intputStream != null) {
                try {
                    intputStream.close();
                } catch (IOException ignored) {

                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {

                }
            }

        }

        output = null;
        intputStream = null;
        connection = null;
        return input;
    }

    public Image fetchImage(String source) {
        HttpConnection connection = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        Image image = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try {
            // Posts source to the image servlet and reads the whole response byte by byte until
            // the end of the stream.
            connection = (HttpConnection) Connector.open(this.serverUrl + "/MoGetImgServlet2", Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            output = connection.openDataOutputStream();
            output.write(source.getBytes());
            input = connection.openDataInputStream();
            int data = input.read();
            while (data != -1) {
                byteStream.write(data);
                data = input.read();
            }

            // Any failure, including a network error or bytes that do not decode as an image,
            // makes this method return null.
            image = Image.createImage(byteStream.toByteArray(), 0, byteStream.size());
            byteStream.close();
        } catch (Exception e) {
            image = null;
        } finally {

            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {

                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {

                }
            }

            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException ignored) {

                }
            }

        }

        output = null;
        input = null;
        connection = null;
        byteStream = null;
        return image;
    }

    // Converts every character to a \\uXXXX escape sequence.
    static String toUnicodeEscape(String source) {
        char[] chars = source.toCharArray();
        int count = chars.length;
        StringBuffer builder = new StringBuffer();
        for (int index = 0; index < count; ++index) {

            String tmp = Integer.toHexString(chars[index]);
            while (tmp.length() < 4) {
                tmp = "0" + tmp;
            }

            builder.append("\\u" + tmp);
        }

        return builder.toString();
    }

    public void run() {
        // Calls the garbage collector every five seconds. The loop sees that running is false only
        // after the current sleep, so it may outlive destroyApp by up to five seconds.
        while (this.running) {
            System.gc();
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException ignored) {

            }
        }
    }

    void logout(String account) {
        // Does nothing when not logged in, and the server's reply is ignored.
        if (this.loggedIn) {
            StringBuffer url = new StringBuffer(this.serverUrl);
            url.append("/MoLogoutServlet");
            // The body is "[$FUNP_ID]" followed by the account.
            StringBuffer param = new StringBuffer("[$FUNP_ID]");
            param.append(account);
            this.postRequest(url.toString(), param.toString());
            url = null;
            param = null;
        }
    }
}
