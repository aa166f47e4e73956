/*
 * Acts as the application entry point: the constructor builds the first screens, lets a Server-URL
 * application property override the server address and restores saved settings, and startApp then
 * runs a background thread that only calls the garbage collector each second until destroyApp
 * stops it. Notices are kept in the noticeStore record store as text records of marker-delimited
 * fields, written by saveNotice and updateNotice and read back through parseRecords into
 * PlayerInfo objects. fetchImage and postRequest send HTTP POSTs one at a time, coordinated
 * through the requestBusy flag claimed in waitForRequest.
 */
package com.welbeno.reader;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class EnglishMIDlet  extends MIDlet implements Runnable{

    TaskScreen taskScreen = null;
    SplashScreen splashScreen=null;
    MenuCanvas menu=null;
    InputForm inputForm=null;
    NextSceneScreen nextScene=null;
    boolean running = true;
    String userName = "";
    String userPassword = "";
    /**
     * Read from record 3 of fesStore. Mode 1 keeps the initial serverUrl and adds an X-Online-Host
     * header carrying serverHost to each request; every other mode makes loadSettings switch
     * serverUrl to defaultServerUrl.
     */
    int serverMode = 0;
    String prefix = "";
    String suffix = "";
    int retries = 0;
    boolean loaded = false;
    String sessionId = null;
    /**
     * Maps noticeStore record ids, boxed as Integer, to the PlayerInfo parsed from each record; it
     * stays empty unless both a saved user name and a saved password exist.
     */
    Hashtable notices = new Hashtable();
    String label = "";
    String key = "";
    String sign = "";
    String token = "";
    String sub = "";
    String extra = "";
    String text = "";
    String payload = "";
    String session = "";
    String note = "";
    int count = 0;
    String keyword = "";
    String url = "";
    int choice = 0;
    int pageNo = 0;
    String html = "";
    int total = 0;
    int status = 0;
    int code = 0;
    String json = "";

    Runtime runtime = Runtime.getRuntime();

    

    Vector items = new Vector();
    Vector friends = new Vector();
    Vector gifts = new Vector();
    Vector cards = new Vector();
    Vector rules = new Vector();
    Vector titles = new Vector();
    String bookNo = "02";
    int select=0;
    String content="";
    String reply="";
    int pos=0;
    Display display = null;
    int counter = 0;
    int step = 1;
    int level = 1;
    
    LoginForm loginScreen=null;
    
    
    boolean loggedIn = false;
    Vector gameMenu=null;
    Vector forumTitles=new Vector();
    String cacheKey=null;
    
    
    ConnectScreen connectScreen = new ConnectScreen(this,"wap.portal.example");
    InputForm registerForm=null;

    MenuScreen2 subMenu=null;
    MenuScreen2 giftCardScreen=null;
    MenuScreen2 giftScreen=null;
    MenuScreen2 browseScreen=null;
    MenuScreen2 mailScreen=null;
    MenuScreen2 targetMenu=null;
    MenuScreen2 friendScreen=null;
    DetailScreen detailScreen=null;
    MenuScreen2 bookScreen=null;
    int rows=0;

    
    Vector chapters = new Vector();
    /**
     * Filled by fetchImage for index 0, 1 and 2 in turn; a failed fetch leaves the slot holding
     * whatever it held before.
     */
    byte[] imageData;
    byte[] imageDataSecond;
    byte[] imageDataThird;

    int retry=0;
    int tick=0;
    int frame = 0;
    int spin = 0;
    int index = 0;
    int offset = 0;
    int cursor = 0;
    String raw = "";
    String message = "";
    String result = "";
    String input = "";
    boolean active = false;
    boolean ready = false;
    /**
     * Cleared at the start of fetchImage and set only after the response is stored, so a caller
     * checks it after fetchImage returns.
     */
    boolean requestSucceeded = false;
    /**
     * Claimed by waitForRequest and released at the end of fetchImage and postRequest; volatile,
     * so the release, written outside any lock, becomes visible to threads spinning in
     * waitForRequest.
     */
    volatile boolean requestBusy = false;
    /**
     * Keeps this initial value only in server mode 1; loadSettings replaces it with
     * defaultServerUrl for the other modes.
     */
    String serverUrl = "http://10.0.0.172:80";
    String defaultServerUrl = "http://203.0.113.22:80";
    String fallbackServerUrl = "http://10.0.0.172:80";
    String serverHost = "203.0.113.22:80";
    boolean trialMode = false;
    boolean firstLogin = false;
    boolean giftPending = false;
    int currentChapter = 0;
    int chapterLimit = 0;
    int gameState = 0;
    int itemKey = 0;
    int taskId = 0;
    int chanceMax = 0;
    int chancesLeft = 0;
    int taskMinutes = 0;
    int taskType = 0;
    int taskProductId = 0;
    int keyProductId = 0;
    int riddleProductId = 0;
    int keyUsage = 0;
    int taskReward = 0;
    int sceneIndex = 0;
    int taskProgress = 0;
    int taskStart = 0;
    int pendingTaskId = 0;
    String displayName = "";
    String chapterTitle = "";
    String chapterSubtitle = "";
    String chapterText = "";
    String taskName = "";
    String taskAnswer = "";
    String taskRightText = "";
    String taskWrongText = "";
    String keyQuestion = "";
    String keyAnswer = "";
    String keyRightText = "";
    String keyWrongText = "";
    String riddleQuestion = "";
    String riddleAnswer = "";
    String riddleRightText = "";
    String riddleWrongText = "";
    String helpText = "";
    String groupCode = "";
    String lastUserName = "";
    String nickname = "";
    String giftResult = "";
    String giftMessage = "";
    Vector actors = new Vector();
    Vector userList = new Vector();
    
    public EnglishMIDlet(){
    display = Display.getDisplay(this);
    splashScreen=new SplashScreen(this);
    taskScreen=new TaskScreen(this, "");
    menu=new MenuCanvas(this);
    String appServerUrl = getAppProperty("Server-URL");
    if (appServerUrl != null) {
        defaultServerUrl = appServerUrl;
        fallbackServerUrl = appServerUrl;
    }
    // Must run after the Server-URL override, so that the overridden defaultServerUrl is what
    // loadSettings copies into serverUrl.
    loadSettings();
	}


	public void startApp() {
		// Only the first start: a resume after pauseApp keeps the loop thread and the screen shown.
		if (display.getCurrent() == null) {
			(new Thread(this)).start();
			display.setCurrent(splashScreen);
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		 // Clearing running ends the loop in run. The menu canvas flags and the task and scene
		 // timers are stopped next, so no timer task fires after notifyDestroyed.
		 running = false;
         
         
         
         if(menu!=null){
                menu.hasUnread=false;
         menu.running=false; 
         menu.visible=false;
         }
         
         if(taskScreen!=null){
                if(taskScreen.countdownTimer!=null){
                    taskScreen.countdownTimer.cancel();
                }
                if(taskScreen.taskTimer!=null){
                    taskScreen.taskTimer.cancel();
                }
                    
         }
         if(nextScene!=null){
	         if(nextScene.timeoutTimer!=null){
	             nextScene.timeoutTimer.cancel();
	         }}
         System.gc();
         
         notifyDestroyed();

	}
	

    /**
     * Records 1, 2 and 3 of fesStore hold the user name, the password and the server mode as text,
     * and only record 1 is checked before all three are read. Without record 1 the fields keep
     * their defaults: empty, empty and 0. A record 3 that is not an integer makes Integer.parseInt
     * throw NumberFormatException out of this method and out of the constructor.
     */
    public void loadSettings() {
        RecordStoreHelper rs = new RecordStoreHelper();
        RecordStore st = rs.openStore("fesStore",true);
        if (rs.hasRecord(st, 1)) {
            userName = rs.readRecord(st, 1);
            userPassword = rs.readRecord(st, 2);
            serverMode = Integer.parseInt(rs.readRecord(st, 3));
        }
        // Every mode except 1 connects to the server directly
        if (serverMode == 0 || serverMode == 2 || serverMode == 3) {
            serverUrl = defaultServerUrl;
        }
        // Notices are read only for a saved account, so a first run with no credentials keeps
        // notices empty.
        if (userName.length() > 0 && userPassword.length() > 0) {
            notices = loadNotices();
        }
        rs.closeStore(st);
        rs = null;
        st = null;
    }
	
    /**
     * Splits content into records, each ending in "[~]" and laid out as the type marker followed
     * by "[$ITEM01]" through "[$ITEM10]" in that order; each value is the text between its marker
     * and the next. For "[$TYPE]01[$ITEM01]a[$ITEM02]b…[$ITEM10]j[~]", type is "01", item01 is "a"
     * and item10 is "j". The first seven characters are skipped as the type marker without being
     * checked. Text after the last "[~]" is ignored, and content with no "[~]" yields an empty
     * Vector.
     */
    public Vector parseRecords(String content) {
        Vector vec = new Vector();
        PlayerInfo record = null;
        int iStart = content.indexOf("[~]");
        int pos01 = -1;
        int pos02 = -1;
        int pos03 = -1;
        int pos04 = -1;
        int pos05 = -1;
        int pos06 = -1;
        int pos07 = -1;
        int pos08 = -1;
        int pos09 = -1;
        int pos10 = -1;
        int posEnd = -1;
        String item = "";
        String type = "";
        String item01 = "";
        String item02 = "";
        String item03 = "";
        String item04 = "";
        String item05 = "";
        String item06 = "";
        String item07 = "";
        String item08 = "";
        String item09 = "";
        while (iStart != -1) {
            // item is a prefix of content, so every position found in item is also valid in
            // content; that is why item10 can be cut straight from content.
            item = content.substring(0, iStart + 3);
            record = new PlayerInfo();
            pos01 = item.indexOf("[$ITEM01]");
            pos02 = item.indexOf("[$ITEM02]");
            pos03 = item.indexOf("[$ITEM03]");
            pos04 = item.indexOf("[$ITEM04]");
            pos05 = item.indexOf("[$ITEM05]");
            pos06 = item.indexOf("[$ITEM06]");
            pos07 = item.indexOf("[$ITEM07]");
            pos08 = item.indexOf("[$ITEM08]");
            pos09 = item.indexOf("[$ITEM09]");
            pos10 = item.indexOf("[$ITEM10]");
            posEnd = item.indexOf("[~]");
            type = item.substring("[$TYPE]".length(), pos01);
            item01 = item.substring(pos01 + "[$ITEM01]".length(), pos02);
            item02 = item.substring(pos02 + "[$ITEM02]".length(), pos03);
            item03 = item.substring(pos03 + "[$ITEM03]".length(), pos04);
            item04 = item.substring(pos04 + "[$ITEM04]".length(), pos05);
            item05 = item.substring(pos05 + "[$ITEM05]".length(), pos06);
            item06 = item.substring(pos06 + "[$ITEM06]".length(), pos07);
            item07 = item.substring(pos07 + "[$ITEM07]".length(), pos08);
            item08 = item.substring(pos08 + "[$ITEM08]".length(), pos09);
            item09 = item.substring(pos09 + "[$ITEM09]".length(), pos10);

            record.setType(type);
            record.setItem01(item01);
            record.setItem02(item02);
            record.setItem03(item03);
            record.setItem04(item04);
            record.setItem05(item05);
            record.setItem06(item06);
            record.setItem07(item07);
            record.setItem08(item08);
            record.setItem09(item09);
            record.setItem10(content.substring(pos10 + "[$ITEM10]".length(), posEnd));
            vec.addElement(record);
            // Drops the record just parsed together with its three-character terminator, then
            // looks for the next one.
            content = content.substring(iStart + 3);
            iStart = content.indexOf("[~]");
        }
        record = null;
        item = null;
        return vec;
    }

    /**
     * Walks every record in noticeStore and keeps only the first PlayerInfo parsed from each. An
     * exception stops the walk and returns the notices gathered so far, which may be none.
     */
    public Hashtable loadNotices() {
        Hashtable nots = new Hashtable();
        try {
            RecordStoreHelper rs = new RecordStoreHelper();
            RecordStore st = rs.openStore("noticeStore",true);
            RecordEnumeration en = rs.enumerateRecords(st);
            PlayerInfo notice = null;
            int id = -1;
            Vector vec = null;
            while (en.hasNextElement()) {
                id = en.nextRecordId();
                vec = parseRecords(rs.readRecord(st, id));
                notice = (PlayerInfo)vec.elementAt(0);
                // Record ids are the keys, so a key taken from notices can be passed to getNotice,
                // updateNotice or deleteNotice.
                nots.put(new Integer(id), notice);
            }
            rs.closeStore(st);
            rs = null;
            st = null;
            en = null;
            notice = null;
            vec = null;
        } catch (Exception e) {
        }
        return nots;
    }

    /**
     * Reads record id and returns the first record parsed from it. A record without "[~]" leaves
     * the Vector empty, and elementAt(0) then throws.
     */
    public PlayerInfo getNotice(int id) {
        PlayerInfo notice = null;
        RecordStoreHelper rs = new RecordStoreHelper();
        RecordStore st = rs.openStore("noticeStore",true);
        String value = rs.readRecord(st, id);
        rs.closeStore(st);
        rs = null;
        st = null;
        Vector vec = parseRecords(value);
        notice = (PlayerInfo)vec.elementAt(0);
        vec = null;
        return notice;
    }

    /**
     * Appends a new record only for type "01" and returns the id that addRecord gives it; any
     * other type stores nothing and returns -1.
     */
    public int saveNotice(PlayerInfo notice) {
        int id = -1;
        RecordStoreHelper rs = new RecordStoreHelper();
        RecordStore st = rs.openStore("noticeStore",true);
        if (notice.getType().equals("01")) {
            StringBuffer record = new StringBuffer();
            record.append("[$TYPE]");
            record.append("01");
            record.append("[$ITEM01]");
            record.append(notice.getItem01());
            record.append("[$ITEM02]");
            record.append(notice.getItem02());
            record.append("[$ITEM03]");
            record.append(notice.getItem03());
            record.append("[$ITEM04]");
            record.append(notice.getItem04());
            record.append("[$ITEM05]");
            record.append(notice.getItem05());
            record.append("[$ITEM06]");
            record.append(notice.getItem06());
            record.append("[$ITEM07]");
            record.append(notice.getItem07());
            record.append("[$ITEM08]");
            // The ITEM08 slot is written as "0" here, so a freshly saved notice reads back with
            // item08 "0" until updateNotice writes the real item08.
            record.append("0");
            record.append("[$ITEM09]");
            record.append(notice.getItem09());
            record.append("[$ITEM10]");
            record.append(notice.getItem10());
            record.append("[~]");
            id = rs.addRecord(st, record.toString());
            record = null;
        }
        rs.closeStore(st);
        rs = null;
        st = null;
        return id;
    }

    /**
     * Rewrites record id using the same layout as saveNotice, but here the real item08 is stored.
     * Other types leave the record unchanged.
     */
    public void updateNotice(int id, PlayerInfo notice) {
        RecordStoreHelper rs = new RecordStoreHelper();
        RecordStore st = rs.openStore("noticeStore",true);
        if (notice.getType().equals("01")) {
            StringBuffer record = new StringBuffer();
            record.append("[$TYPE]");
            record.append("01");
            record.append("[$ITEM01]");
            record.append(notice.getItem01());
            record.append("[$ITEM02]");
            record.append(notice.getItem02());
            record.append("[$ITEM03]");
            record.append(notice.getItem03());
            record.append("[$ITEM04]");
            record.append(notice.getItem04());
            record.append("[$ITEM05]");
            record.append(notice.getItem05());
            record.append("[$ITEM06]");
            record.append(notice.getItem06());
            record.append("[$ITEM07]");
            record.append(notice.getItem07());
            record.append("[$ITEM08]");
            record.append(notice.getItem08());
            record.append("[$ITEM09]");
            record.append(notice.getItem09());
            record.append("[$ITEM10]");
            record.append(notice.getItem10());
            record.append("[~]");
            rs.setRecord(st, id, record.toString());
            record = null;
        }
        rs.closeStore(st);
        rs = null;
        st = null;
    }

    /**
     * Opens the store without creating it. When openStore gives null there is nothing to delete,
     * and the call does nothing.
     */
    public void deleteNotice(int id) {
        RecordStoreHelper rs = new RecordStoreHelper();
        RecordStore st = rs.openStore("noticeStore",false);
        if (st != null) {
            rs.deleteRecord(st, id);
            rs.closeStore(st);
        }
        rs = null;
        st = null;
    }

    /**
     * Returns null when Image.createImage throws IOException for the resource, so callers must
     * check the result.
     */
    public static javax.microedition.lcdui.Image loadImage(String imageFile) {
        javax.microedition.lcdui.Image image = null;
        try {
            image = javax.microedition.lcdui.Image.createImage(imageFile);
        } catch (java.io.IOException e) {
        }
        return image;
    }


    /**
     * Posts the image name as the request body to the MoGetImgServlet path under serverUrl, then
     * reads the whole response byte by byte until end of stream. index picks the slot: 0, 1 or 2
     * fill imageData, imageDataSecond or imageDataThird. Any other index throws the bytes away but
     * still sets requestSucceeded.
     */
    public void fetchImage(String image, int index) {
        requestSucceeded = false;
        HttpConnection hc = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Blocks while another request is in flight. The flag is cleared only after the finally
        // block has closed every stream, so the next request waits until this connection is
        // closed.
        waitForRequest();
        try {
            requestBusy = true;
            // The third argument asks the connection to throw on a timeout, which the catch turns
            // into requestSucceeded false.
            hc = (HttpConnection)Connector.open(serverUrl + "/MoGetImgServlet", Connector.READ_WRITE, true);
            hc.setRequestMethod(HttpConnection.POST);
            // In mode 1 the connection still goes to serverUrl, and the header names serverHost as
            // the host to reach.
            if (serverMode == 1) {
                hc.setRequestProperty("X-Online-Host", serverHost);
            }
            dos = hc.openDataOutputStream();
            dos.write(image.getBytes());
            dis = hc.openDataInputStream();
            // read returns -1 only at end of stream, so the loop collects the full response body.
            int iValue = dis.read();
            while (iValue != -1) {
                baos.write(iValue);
                iValue = dis.read();
            }
            if (index == 0) {
                imageData = baos.toByteArray();
            }
            if (index == 1) {
                imageDataSecond = baos.toByteArray();
            }
            if (index == 2) {
                imageDataThird = baos.toByteArray();
            }
            baos.close();
            requestSucceeded = true;
        } catch (Exception e) {
            requestSucceeded = false;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (java.io.IOException e) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (java.io.IOException e) {
                }
            }
            if (hc != null) {
                try {
                    hc.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        requestBusy = false;
        baos = null;
        hc = null;
        dos = null;
        dis = null;
    }

    // Spins until the request in progress has finished, then marks this one as in progress; the
    // test and the mark are one step, so two threads never pass together.
    public void waitForRequest() {
        while (true) {
            synchronized (this) {
                if (!requestBusy) {
                    requestBusy = true;
                    return;
                }
            }
        }
    }

    /**
     * The body is sent only when it is non-empty. The response is read with readUTF, so the
     * server must send a 2-byte length followed by modified UTF-8. Any failure returns the string
     * "-20001".
     */
    public String postRequest(String url, String body) {
        String reply = "";
        HttpConnection hc = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        waitForRequest();
        try {
            requestBusy = true;
            hc = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            hc.setRequestMethod(HttpConnection.POST);
            if (serverMode == 1) {
                hc.setRequestProperty("X-Online-Host", serverHost);
            }
            // A null or empty body sends a POST without opening an output stream.
            if (body != null && body.length() > 0) {
                dos = hc.openDataOutputStream();
                dos.write(body.getBytes());
            }
            dis = hc.openDataInputStream();
            reply = dis.readUTF();
        } catch (Exception e) {
            reply = "-20001";
            requestBusy = false;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (java.io.IOException e) {
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (java.io.IOException e) {
                }
            }
            if (hc != null) {
                try {
                    hc.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        requestBusy = false;
        hc = null;
        dis = null;
        dos = null;
        return reply;
    }


    /**
     * Replaces every character with a backslash, a letter u and its UTF-16 code unit as lowercase
     * hex, left-padded with zeros to four digits. A becomes backslash-u0041, and an empty string
     * stays empty. A char never needs more than four hex digits, so nothing is cut.
     */
    static String toUnicodeEscape(String s) {
        char[] charArray = s.toCharArray();
        final int size = charArray.length;
        StringBuffer unicodeEscaped = new StringBuffer();
        int i = 0;
        String hexString = null;
        while (i < size) {
            hexString = Integer.toHexString(charArray[i]);
            while (hexString.length() < 4) {
                hexString = new StringBuffer("0").append(hexString).toString();
            }
            unicodeEscaped.append(new StringBuffer("\\u").append(hexString).toString());

            i++;
        }
        hexString = null;
        charArray = null;
        return unicodeEscaped.toString();
    }

    /**
     * Wakes once a second to call System.gc until destroyApp clears running; the thread does no
     * other work.
     */
    public void run() {
        while (this.running) {
            System.gc();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
        }
    }
	
}
