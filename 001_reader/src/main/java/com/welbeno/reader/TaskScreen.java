/*
 * Paged text canvas that shows the current chapter and drives the reading session against the
 * server over blocking posts through midlet.postRequest. Each loader posts a body of bracketed
 * markers, treats "-20001" as a network failure by clearing requestOk, reads a one-digit code
 * after "[$RET]", and on 0 parses the records from "[$TYPE]" onward into fields on the midlet.
 * login and run call the loaders in fixed groups inside retry loops of at most three rounds,
 * resetting requestOk and retryCount before each loop. The continue command picks its next screen
 * from midlet state that those loaders fill in, such as taskId, itemKey and gameState. Two Timer
 * countdowns are scheduled from helper threads and tick once a second through CountdownTask and
 * TaskTimeTask, which call back onStayTimeUp and onTaskTimeUp.
 */
package com.welbeno.reader;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class TaskScreen
  extends PagedTextCanvas
  implements CommandListener, Runnable
{
  /**
   * Cancel-type command that switches the display back to midlet.menu.
   */
  Command menuCommand;
  
  /**
   * Timer for the stay countdown; startCountdown creates it, and onStayTimeUp cancels it and sets
   * it to null.
   */
  Timer countdownTimer = null;
  /**
   * Timer for the task time limit; made in commandAction or startTaskTimer, and cancelled and
   * nulled by onTaskTimeUp.
   */
  Timer taskTimer = null;
  
  Command extraCommand = null;
  Command continueCommand = null;
  Command spareCommand = null;
  
  StringBuffer pendingText = null;
  StringBuffer scratchText = null;
  String unusedText = "";
  
  /**
   * Seconds left in the stay countdown, shown by the continue command while countdownRunning is
   * set and decremented once a second by CountdownTask.
   */
  int countdownSeconds = 30;
  /**
   * Seconds left to finish the current task; commandAction sets it to taskMinutes * 60, so 5
   * minutes gives 300, and onTaskTimeUp resets it to 100.
   */
  int taskSeconds = 100;
  
  /**
   * Failed rounds in the current retry loop; each loop gives up once it reaches 3.
   */
  int retryCount = 0;
  
  /**
   * Set on the CountdownStarter thread and cleared by onStayTimeUp; while true, continue reports
   * the remaining stay time instead of moving on.
   */
  public boolean countdownRunning = false;
  /**
   * Set on the TaskTimerStarter thread and cleared by onTaskTimeUp; it decides whether continue
   * starts a new task timer or only reports taskSeconds.
   */
  public boolean taskRunning = false;
  /**
   * Written by run and read by commandAction on different threads; volatile makes each write
   * visible to the other thread.
   */
  public volatile boolean refreshing = false;
  /**
   * Cleared by any loader whose post returns "-20001"; a retry loop treats a round as failed when
   * it finds this false after the round.
   */
  public boolean requestOk = true;
  /**
   * When set, the next run first calls addGiftCard if a task is pending, and clears the flag
   * either way.
   */
  public boolean syncPending = false;
  
  /**
   * Registers both commands and this screen as their listener, so every press of menu or continue
   * reaches commandAction.
   */
  public TaskScreen(EnglishMIDlet midlet_in, String title)
  {
    super(midlet_in, title);
    
    this.menuCommand = new Command("\u83dc\u5355", Command.CANCEL, 1);
    
    this.continueCommand = new Command("\u7ee7\u7eed ", Command.HELP, 1);
    
    addCommand(this.menuCommand);
    
    addCommand(this.continueCommand);
    setCommandListener(this);
  }
  
  /**
   * Only continue does more than switch screens. Its checks run in a fixed order and the first
   * match wins: trial limit reached, nonzero gameState, stay countdown running, pending task,
   * pending key, refresh in progress, and otherwise the next scene. Every branch except the last
   * two builds a message screen that returns either to this canvas or to the form the task needs.
   */
  public void commandAction(Command c, Displayable d)
  {
    if (c == this.menuCommand) {
      this.display.setCurrent(this.midlet.menu);
    } else if (c == this.continueCommand) {
      // A trial user at or past chapterLimit gets a message instead of new content; for example
      // currentChapter 5 with chapterLimit 5 is blocked, while 4 passes.
      if ((this.midlet.trialMode) && (this.midlet.currentChapter >= this.midlet.chapterLimit)) {
        MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
        menuScreen.setState(-2);
        menuScreen.setSelection(-1);
        menuScreen.setPreviousScreen(this);
        menuScreen.setSelection(-1);
        menuScreen.addText("\u60a8\u7684\u670d\u52a1\u5df2\u8fc7\u671f,\u8bf7\u53ca\u65f6\u5145\u503c\uff0c\u5145\u503c\u65b9\u5f0f\u8be6\u89c1wap.reader.example\u4e0a\u7684\u201d\u8d2d\u5361\u5145\u503c\u201c\u680f\u76ee\u4e2d\u7684\u8bf4\u660e!");
        
        this.display.setCurrent(menuScreen);
        menuScreen = null;
      } else {
        // gameState 1 shows one end message and any other nonzero value another; both return
        // before task or key handling.
        if (this.midlet.gameState != 0)
        {
          MenuScreen menuScreen2 = new MenuScreen(this.midlet, "wap.reader.example");
          menuScreen2.setState(-2);
          menuScreen2.setSelection(-1);
          menuScreen2.setPreviousScreen(this);
          menuScreen2.setSelection(-1);
          if (this.midlet.gameState == 1) {
            menuScreen2.addText("\u672c\u6e38\u620f\u672a\u5b8c,\u5f85\u7eed!");
          } else {
            menuScreen2.addText("\u6e38\u620f\u5927\u7ed3\u5c40\uff01");
          }
          this.display.setCurrent(menuScreen2);
          menuScreen2 = null;
          return;
        }
        if (this.countdownRunning) {
          MenuScreen menuScreen2 = new MenuScreen(this.midlet, "wap.reader.example");
          menuScreen2.setState(-2);
          menuScreen2.setSelection(-1);
          menuScreen2.setPreviousScreen(this);
          menuScreen2.setSelection(-1);
          menuScreen2.addText("\u539f\u5730\u505c\u7559" + this.midlet.chanceMax + "\u5206\u949f\uff0c\u73b0\u5728\u8fd8\u5269" + this.countdownSeconds + "\u79d2\u3002");
          
          this.display.setCurrent(menuScreen2);
          menuScreen2 = null;
          return;
        }
        // A nonzero taskId takes precedence over itemKey, so a chapter carrying both shows the
        // task first.
        if (this.midlet.taskId != 0)
        {
          MenuScreen menuScreen2 = new MenuScreen(this.midlet, "wap.reader.example");
          menuScreen2.setState(-2);
          
          menuScreen2.setSelection(0);
          // taskType 0 leads to a new InputForm and any other value to a new DetailScreen; that
          // screen becomes the one reached after the message.
          if (this.midlet.taskType == 0)
          {
            if (this.midlet.inputForm != null) {
              this.midlet.inputForm = null;
            }
            this.midlet.inputForm = new InputForm(this.midlet, "\u8fc7\u5173\u4efb\u52a1", 19);
            menuScreen2.setPreviousScreen(this.midlet.inputForm);
          }
          else
          {
            this.midlet.detailScreen = new DetailScreen(this.midlet, "\u8fc7\u5173\u4efb\u52a1", 40);
            menuScreen2.setPreviousScreen(this.midlet.detailScreen);
          }
          menuScreen2.addText("\u65b0\u4efb\u52a1\u5230\uff0c\u672c\u4efb\u52a1\u5fc5\u987b\u6267\u884c\uff0c\u51c6\u5907\u597d\u4e86\u5417\uff1f");
          // A time limit applies only when taskMinutes is positive. The first visit starts a new
          // timer; later visits while taskRunning is true only report the seconds left.
          if (this.midlet.taskMinutes > 0) {
            if (!this.taskRunning)
            {
              menuScreen2.addText("\u4f60\u5fc5\u987b\u5728" + this.midlet.taskMinutes + "\u5206\u949f\u5185\u5b8c\u6210\u8be5\u4efb\u52a1.");
              if (this.taskTimer != null)
              {
                this.taskTimer.cancel();
                this.taskTimer = null;
              }
              this.taskTimer = new Timer();
              // taskSeconds must be set before startTaskTimer, because TaskTimeTask's first tick
              // fires with no delay and compares taskSeconds against zero.
              this.taskSeconds = (this.midlet.taskMinutes * 60);
              startTaskTimer();
            } else {
              menuScreen2.addText("\u8ddd\u79bb\u4efb\u52a1\u7ed3\u675f\u65f6\u95f4\u8fd8\u5269" + this.taskSeconds + "\u79d2");
            }
          }
          this.display.setCurrent(menuScreen2);
          
          menuScreen2 = null;
        }
        else if (this.midlet.itemKey != 0)
        {
          if (this.midlet.inputForm != null) {
            this.midlet.inputForm = null;
          }
          // Every key prompt gets a new InputForm that replaces any earlier one; the message
          // screen leads into it.
          this.midlet.inputForm = new InputForm(this.midlet, "\u53d6\u7269\u4efb\u52a1", 18);
          
          MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
          menuScreen.setState(-2);
          
          menuScreen.setSelection(0);
          menuScreen.setPreviousScreen(this.midlet.inputForm);
          menuScreen.addText("\u65b0\u4efb\u52a1\u5230\uff0c\u672c\u4efb\u52a1\u53ef\u6267\u884c\u53ef\u8df3\u8fc7\uff0c\u51c6\u5907\u597d\u4e86\u5417\uff1f");
          // The chances line appears only when both chanceMax and chancesLeft are positive; with
          // chanceMax 3 and chancesLeft 0 it is left out.
          if ((this.midlet.chanceMax > 0) && (this.midlet.chancesLeft > 0)) {
            menuScreen.addText("\u4f60\u6709" + 
              this.midlet.chanceMax + "\u6b21\u5b8c\u6210\u4efb\u52a1\u7684\u673a\u4f1a,\u73b0\u5728\u673a\u4f1a\u8fd8\u5269" + this.midlet.chancesLeft + "\u6b21!");
          }
          this.display.setCurrent(menuScreen);
          menuScreen = null;
        }
        else if (!this.refreshing)
        {
          // Reached only when no task or key is pending and no refresh is running.
          this.midlet.nextScene = new NextSceneScreen(this.midlet);
          this.midlet.nextScene.startAnimation();
          this.display.setCurrent(this.midlet.nextScene);
        }
        else
        {
          MenuScreen menuScreen2 = new MenuScreen(this.midlet, "wap.reader.example");
          menuScreen2.setState(-2);
          
          menuScreen2.setPreviousScreen(this);
          // This later setState call overrides the -2 set just above, so this wait screen ends up
          // in the DELAY_MS state.
          menuScreen2.setState(MenuScreen.DELAY_MS);
          menuScreen2.setSelection(0);
          menuScreen2.addText("\u6b63\u5728\u53d6\u6570\u636e\uff0c\u8bf7\u7a0d\u5019!");
          this.display.setCurrent(menuScreen2);
          menuScreen2 = null;
        }
      }
    }
  }
  
  /**
   * Blocking login. It clears loggedIn and trialMode first, so an unreachable server or a failed
   * RET leaves both false. On RET 0 it loads data in two retry groups: the first must succeed
   * before the chapter is shown and the second before polling starts. current is the screen every
   * error message returns to.
   */
  public void login(Displayable current)
  {
    this.midlet.splashScreen = null;
    this.midlet.loggedIn = false;
    this.midlet.trialMode = false;
    
    StringBuffer url = new StringBuffer();
    StringBuffer body = new StringBuffer();
    
    url.append(this.midlet.serverUrl);
    url.append("/MoBookLoginServlet");
    
    // Markers and values are concatenated with no separators, e.g. "[$BOOK_NO]" followed directly
    // by bookNo, then "[$FUNP_ID]" and the user name.
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$FUNP_ID]");
    body.append(this.midlet.userName);
    
    body.append("[$FUNP_PWD]");
    body.append(this.midlet.userPassword);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    // "-20001" is returned when the request could not reach the server
    if (response.equals("-20001"))
    {
      this.midlet.connectScreen.stopTimers();
      
      MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
      menuScreen.setState(-2);
      menuScreen.setSelection(-1);
      menuScreen.setPreviousScreen(current);
      menuScreen.setSelection(-1);
      menuScreen.addText("\u7f51\u7edc\u6682\u4e0d\u53ef\u7528\uff0c\u8054\u7f51\u65b9\u5f0f\u6709\u8bef\u6216\u7f51\u7edc\u6545\u969c\uff0c\u8bf7\u9009\u62e9\u65b0\u7684\u8054\u7f51\u65b9\u5f0f\u6216\u57282-3\u5206\u949f\u540e\u91cd\u8bd5!");
      
      this.display.setCurrent(menuScreen);
      menuScreen = null;
    }
    else
    {
      int k = response.indexOf("[$RET]");
      // The code is the single character right after the six-character marker; for
      // "...[$RET]0[$TYPE]..." k + 6 points at '0', so m is 0. Only the first digit of a longer
      // code is read.
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      // parseRecords receives the response from "[$TYPE]" onward.
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.loggedIn = true;
        
        Vector newData = null;
        PlayerInfo tuple = null;
        newData = this.midlet.parseRecords(response.substring(k));
        // The first record carries the display name, current chapter, chapter limit and trial
        // flag. An item03 of "1" turns on trial mode.
        tuple = (PlayerInfo)newData.elementAt(0);
        newData = null;
        this.midlet.displayName = tuple.getItem01();
        this.midlet.currentChapter = Integer.parseInt(tuple.getItem02());
        this.midlet.chapterLimit = Integer.parseInt(tuple.getItem04());
        if (tuple.getItem03().equals("1")) {
          this.midlet.trialMode = true;
        }
        tuple = null;
        // Try the chapter requests up to three times
        this.requestOk = true;
        this.retryCount = 0;
        // Each round reruns all four loaders even if only one failed. A round with no failure
        // breaks out. After three failed rounds the error screen is shown and login returns with
        // loggedIn already true.
        while (this.requestOk)
        {
          if (this.retryCount < 3)
          {
            // Order matters: loadChapter sets itemKey and taskId, which loadKey and loadTask read
            // next, and a 0 makes them skip their request.
            loadChapter();
            loadKey();
            loadTask();
            loadTitles();
            if (!this.requestOk)
            {
              this.requestOk = true;
              this.retryCount += 1;
            }
            else
            {
              break;
            }
          }
          else
          {
            this.midlet.connectScreen.stopTimers();
            MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
            menuScreen.setState(-2);
            
            menuScreen.setSelection(-1);
            menuScreen.setPreviousScreen(current);
            menuScreen.setSelection(-1);
            menuScreen.addText("\u7f51\u7edc\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u57282-3\u5206\u949f\u540e\u91cd\u8bd5!");
            this.display.setCurrent(menuScreen);
            menuScreen = null;
            return;
          }
        }
        this.midlet.connectScreen.stopTimers();
        // The chapter goes into this canvas before any screen switch, so both the greeting screen
        // and the direct path end on the loaded chapter.
        clearLines();
        setTitle(this.midlet.chapterTitle);
        addText(this.midlet.chapterText);
        repaint();
        // On a first login, a greeting screen shows the account name and password once and then
        // returns to this canvas.
        if (this.midlet.firstLogin)
        {
          MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
          menuScreen.setState(-2);
          menuScreen.setSelection(0);
          
          menuScreen.addText(this.midlet.displayName + ":");
          menuScreen.addText("    你好！");
          menuScreen.addText("    你的星阅号是" + this.midlet.userName + ",密码是:" + 
            this.midlet.userPassword + ".");
          menuScreen.addText("    请牢记它，它是你在手机游戏厅的通用ID号，下载任何一款游戏厅的游戏都可以用此号进行登录！");
          
          menuScreen.setPreviousScreen(this);
          this.display.setCurrent(menuScreen);
          menuScreen = null;
        }
        else
        {
          this.display.setCurrent(this);
        }
        // Try the remaining requests up to three times
        this.requestOk = true;
        this.retryCount = 0;
        // Same retry pattern for the second group. Its failure path does not stop connectScreen's
        // timers again, because they were stopped after the first group, and it returns before
        // polling starts.
        while (this.requestOk)
        {
          if (this.retryCount < 3)
          {
            loadCards();
            loadGiftCards();
            loadActors();
            loadForumTitles();
            loadFriends();
            loadRules();
            if (!this.requestOk)
            {
              this.requestOk = true;
              this.retryCount += 1;
            }
            else
            {
              break;
            }
          }
          else
          {
            MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
            menuScreen.setState(-2);
            menuScreen.setSelection(-1);
            menuScreen.setPreviousScreen(current);
            menuScreen.setSelection(-1);
            menuScreen.addText("\u7f51\u7edc\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u57282-3\u5206\u949f\u540e\u91cd\u8bd5!");
            this.display.setCurrent(menuScreen);
            menuScreen = null;
            return;
          }
        }
        // The notice poller starts only after both request groups succeed.
        this.midlet.menu.startPolling();
      }
      else
      {
        // Any nonzero RET is handled as a login rejection: after the message screen is shown, the
        // stored user name and password are blanked.
        MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
        menuScreen.setState(MenuScreen.DELAY_MS);
        menuScreen.setPreviousScreen(current);
        menuScreen.setSelection(-1);
        
        menuScreen.addText("您输入的星阅号和密码有误,请重新输入!");
        this.display.setCurrent(menuScreen);
        menuScreen = null;
        
        this.midlet.userName = "";
        this.midlet.userPassword = "";
      }
      response = null;
    }
  }
  
  /**
   * Fetches the record for currentChapter. On RET 0 with at least one record, it fills the chapter
   * title, subtitle and text, plus itemKey, taskId and gameState. Only "-20001" clears requestOk;
   * a nonzero RET or an empty list leaves the previous values and still counts as success.
   */
  void loadChapter()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetChapterServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$CHAPTER]");
    body.append(this.midlet.currentChapter);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        Vector newData = null;
        PlayerInfo tuple = null;
        newData = this.midlet.parseRecords(response.substring(k));
        if (newData.size() > 0)
        {
          tuple = (PlayerInfo)newData.elementAt(0);
          newData = null;
          
          this.midlet.chapterTitle = tuple.getItem01();
          this.midlet.chapterSubtitle = tuple.getItem02();
          this.midlet.chapterText = tuple.getItem03();
          // A zero in itemKey or taskId makes loadKey or loadTask skip its request. A nonzero
          // gameState blocks continue, and values 1 and 2 make run return at once.
          this.midlet.itemKey = Integer.parseInt(tuple.getItem04());
          this.midlet.taskId = Integer.parseInt(tuple.getItem05());
          this.midlet.gameState = Integer.parseInt(tuple.getItem06());
          
          tuple = null;
        }
      }
    }
    response = null;
  }
  
  /**
   * A nonzero result code clears helpText. On success only the first record's text is kept, and
   * the vector is released.
   */
  void loadRules()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetRuleServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.rules = this.midlet.parseRecords(response.substring(k));
        if (this.midlet.rules.size() > 0)
        {
          PlayerInfo tuple = (PlayerInfo)this.midlet.rules.elementAt(0);
          this.midlet.helpText = tuple.getItem01();
          tuple = null;
        }
        this.midlet.rules = null;
      }
      else
      {
        this.midlet.helpText = "";
      }
    }
    response = null;
  }
  
  /**
   * Reports currentChapter for this user to the server. A "-20001" response leaves requestOk
   * untouched, so this call alone never makes a refresh round retry.
   */
  void updateChapter()
  {
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    url.append("/MoBookUpdateChapterServlet");
    
    StringBuffer body = new StringBuffer("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$CHAPTER]");
    body.append(this.midlet.currentChapter);
    body.append("[$FUNP_ID]");
    body.append(this.midlet.userName);
    
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    url = null;
    body = null;
    if (!response.equals("-20001"))
    {
      int k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
    }
    response = null;
  }
  
  /**
   * With itemKey 0 it returns before posting and leaves requestOk as it was, so a chapter without
   * a key never fails a round. On RET 0 it loads the question, answer, chance count, product id
   * and result texts for the key.
   */
  void loadKey()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetKeyServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$KEY]");
    body.append(this.midlet.itemKey);
    if (this.midlet.itemKey == 0)
    {
      url = null;
      body = null;
      
      return;
    }
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        Vector newData = null;
        PlayerInfo tuple = null;
        newData = this.midlet.parseRecords(response.substring(k));
        if (newData.size() > 0)
        {
          tuple = (PlayerInfo)newData.elementAt(0);
          newData = null;
          
          this.midlet.keyQuestion = tuple.getItem01();
          this.midlet.keyAnswer = tuple.getItem02();
          this.midlet.chanceMax = Integer.parseInt(tuple.getItem03());
          // Each newly loaded key grants the full set of chances; an item03 of "3" sets both
          // chanceMax and chancesLeft to 3, and keyUsage starts again at 0.
          this.midlet.chancesLeft = this.midlet.chanceMax;
          this.midlet.keyProductId = Integer.parseInt(tuple.getItem04());
          this.midlet.keyRightText = tuple.getItem05();
          this.midlet.keyWrongText = tuple.getItem06();
          this.midlet.keyUsage = 0;
          
          tuple = null;
        }
      }
    }
    response = null;
  }
  
  /**
   * Same pattern as loadKey, keyed on taskId. It loads the task name, answer, time limit in
   * minutes, product id, result texts, type and reward.
   */
  void loadTask()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetTaskServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$TASK]");
    body.append(this.midlet.taskId);
    if (this.midlet.taskId == 0)
    {
      url = null;
      body = null;
      
      return;
    }
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        Vector newData = null;
        PlayerInfo tuple = null;
        newData = this.midlet.parseRecords(response.substring(k));
        if (newData.size() > 0)
        {
          tuple = (PlayerInfo)newData.elementAt(0);
          newData = null;
          
          this.midlet.taskName = tuple.getItem01();
          this.midlet.taskAnswer = tuple.getItem02();
          // A taskMinutes of 0 or less makes commandAction skip the task timer; a positive value
          // becomes taskSeconds at 60 per minute.
          this.midlet.taskMinutes = Integer.parseInt(tuple.getItem03());
          this.midlet.taskProductId = Integer.parseInt(tuple.getItem04());
          this.midlet.taskRightText = tuple.getItem05();
          this.midlet.taskWrongText = tuple.getItem06();
          this.midlet.taskType = Integer.parseInt(tuple.getItem07());
          this.midlet.taskReward = Integer.parseInt(tuple.getItem08());
          
          tuple = null;
        }
      }
    }
    response = null;
  }
  
  /**
   * On RET 0 it empties the current cards vector and then replaces the field with the newly parsed
   * one, so any other holder of the old Vector sees it empty. On any failure the old list stays.
   */
  void loadCards()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetCardServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$FUNP_ID]");
    body.append(this.midlet.userName);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.cards.removeAllElements();
        this.midlet.cards = this.midlet.parseRecords(response.substring(k));
      }
    }
    response = null;
  }
  
  /**
   * Same replace pattern as loadCards, for the user's gift cards in this book.
   */
  void loadGiftCards()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetGiftCardServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$FUNP_ID]");
    body.append(this.midlet.userName);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.gifts.removeAllElements();
        this.midlet.gifts = this.midlet.parseRecords(response.substring(k));
      }
    }
    response = null;
  }
  
  /**
   * Book-level actor list; the body carries only the book number, not the user.
   */
  void loadActors()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetActorServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.actors.removeAllElements();
        this.midlet.actors = this.midlet.parseRecords(response.substring(k));
      }
    }
    response = null;
  }
  
  /**
   * Posts with a null body. Unlike the other list loaders, it replaces forumTitles without first
   * emptying the old vector.
   */
  public void loadForumTitles()
  {
    int k;
    
    String response = null;
    
    StringBuffer url = new StringBuffer();
    url.append(this.midlet.serverUrl);
    url.append("/MoForumTitleListServlet");
    
    response = this.midlet.postRequest(url.toString(), null);
    
    url = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.forumTitles = this.midlet.parseRecords(response.substring(k));
      }
    }
    response = null;
  }
  
  /**
   * The body carries only the user name, so the friend list does not depend on the book.
   */
  void loadFriends()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoFriendListServlet");
    
    body.append("[$FUNP_ID]");
    body.append(this.midlet.userName);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.friends.removeAllElements();
        this.midlet.friends = this.midlet.parseRecords(response.substring(k));
      }
    }
    response = null;
  }
  
  /**
   * Loads the title list for currentChapter, so it must run after any change to currentChapter
   * within a round.
   */
  void loadTitles()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    StringBuffer body = new StringBuffer();
    
    url.append("/MoBookGetTitleServlet");
    
    body.append("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$CHAPTER]");
    body.append(this.midlet.currentChapter);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (response.equals("-20001"))
    {
      this.requestOk = false;
    }
    else
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.titles.removeAllElements();
        this.midlet.titles = this.midlet.parseRecords(response.substring(k));
      }
    }
    response = null;
  }
  
  /**
   * Asks the server to add a gift card for this user and, on RET 0, replaces gifts with the list
   * it returns. It never touches requestOk, so a network failure here does not fail the refresh
   * that calls it.
   */
  void addGiftCard()
  {
    int k;
    
    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
    
    url.append("/MoBookAddGiftCardServlet");
    
    StringBuffer body = new StringBuffer("[$BOOK_NO]");
    body.append(this.midlet.bookNo);
    body.append("[$FUNP_ID]");
    body.append(this.midlet.userName);
    
    String response = this.midlet.postRequest(url.toString(), body.toString());
    
    url = null;
    body = null;
    if (!response.equals("-20001"))
    {
      k = response.indexOf("[$RET]");
      int m = Integer.parseInt(response.substring(k + 6, k + 7));
      
      k = response.indexOf("[$TYPE]");
      if (m == 0)
      {
        this.midlet.gifts.removeAllElements();
        this.midlet.gifts = this.midlet.parseRecords(response.substring(k));
      }
    }
  }
  
  /**
   * Refetches chapter, key, task and titles for currentChapter and reports the chapter with
   * updateChapter, in up to three rounds. It returns at once when gameState is 1 or 2. i keeps the
   * chapter from entry, so after three failures starting at chapter 8, currentChapter becomes 7.
   */
  public void run()
  {
    int i = this.midlet.currentChapter;
    
    if ((this.midlet.gameState == 1) || (this.midlet.gameState == 2)) {
      return;
    }
    // While refreshing is set, commandAction shows a wait message instead of the next scene. It is
    // cleared when the round ends; three failed rounds also undo NextSceneScreen's step to chapter i.
    this.refreshing = true;
    this.requestOk = true;
    this.retryCount = 0;
    // syncPending is used up before the loop runs. addGiftCard runs only when a task id is
    // pending, and giftPending is then set on the midlet.
    if (this.syncPending)
    {
      if (this.midlet.taskId != 0)
      {
        addGiftCard();
        this.midlet.giftPending = true;
      }
      this.syncPending = false;
    }
    while (this.requestOk)
    {
      if (this.retryCount < 3)
      {
        // Same order rule as in login: loadChapter must run first, because it sets the itemKey and
        // taskId that the next two loaders read.
        loadChapter();
        loadKey();
        loadTask();
        updateChapter();
        loadTitles();
        if (!this.requestOk)
        {
          this.requestOk = true;
          this.retryCount += 1;
        }
        else
        {
          break;
        }
      }
      else
      {
        this.midlet.currentChapter = i - 1;
        this.refreshing = false;
        MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
        menuScreen.setState(-2);
        menuScreen.setSelection(-1);
        // This error screen returns to midlet.menu rather than to this canvas.
        menuScreen.setPreviousScreen(this.midlet.menu);
        menuScreen.setSelection(-1);
        menuScreen.addText("\u7f51\u7edc\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u57282-3\u5206\u949f\u540e\u91cd\u8bd5!");
        this.display.setCurrent(menuScreen);
        menuScreen = null;
        return;
      }
    }
    this.refreshing = false;
  }
  
  /**
   * Called from CountdownTask on the timer's thread. It cancels and drops the timer and clears
   * countdownRunning, so continue stops showing the stay message. It also restores chancesLeft to
   * chanceMax and shows a notice.
   */
  final void onStayTimeUp()
  {
    if (this.countdownTimer != null) {
      this.countdownTimer.cancel();
    }
    this.countdownTimer = null;
    
    this.countdownRunning = false;
    this.midlet.chancesLeft = this.midlet.chanceMax;
    
    MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
    menuScreen.setState(-2);
    menuScreen.setSelection(-1);
    // The return target is whatever screen is current when the time runs out, not necessarily this
    // canvas.
    menuScreen.setPreviousScreen(this.display.getCurrent());
    menuScreen.setSelection(-1);
    menuScreen.addText("停留时间到了，请继续！");
    this.display.setCurrent(menuScreen);
    menuScreen = null;
  }
  
  /**
   * Runs on the task timer's thread. It stops the timer and shows taskWrongText, then sets
   * taskSeconds back to 100.
   */
  final void onTaskTimeUp()
  {
    if (this.taskTimer != null) {
      this.taskTimer.cancel();
    }
    this.taskTimer = null;
    
    // Clearing taskRunning lets the next continue on a timed task start a new timer with a fresh
    // taskSeconds.
    this.taskRunning = false;
    
    MenuScreen menuScreen = new MenuScreen(this.midlet, "wap.reader.example");
    menuScreen.setState(-2);
    menuScreen.setSelection(-1);
    menuScreen.setPreviousScreen(this.display.getCurrent());
    menuScreen.setSelection(-1);
    menuScreen.addText("本次任务时间已用完！");
    menuScreen.addText(this.midlet.taskWrongText);
    this.display.setCurrent(menuScreen);
    menuScreen = null;
    
    this.taskSeconds = 100;
  }
  
  /**
   * Does nothing while countdownRunning is set. Otherwise it replaces any old timer and starts a
   * helper thread that sets the flag and schedules CountdownTask every 1000 ms, with the first
   * tick at once.
   */
  public void startCountdown()
  {
    if (!this.countdownRunning)
    {
      if (this.countdownTimer != null)
      {
        this.countdownTimer.cancel();
        this.countdownTimer = null;
      }
      this.countdownTimer = new Timer();
      Thread starter = new Thread(new CountdownStarter());
      starter.start();
    }
  }
  
  /**
   * Runnable run on its own thread by startCountdown; owner gives CountdownTask access to this
   * screen's countdown fields and callback.
   */
  class CountdownStarter
    implements Runnable
  {
    // Screen whose countdown the scheduled task updates
    final TaskScreen owner = TaskScreen.this;
    
    private CountdownStarter() {}
    
    public void run()
    {
      // The flag is set before scheduling, so it is already true when the first tick, at delay 0,
      // can call onStayTimeUp.
      TaskScreen.this.countdownRunning = true;
      TaskScreen.this.countdownTimer.schedule(new CountdownTask(this), 0L, 1000L);
    }
  }
  
  /**
   * Expects taskSeconds to be set already; commandAction sets it just before calling.
   */
  public void startTaskTimer()
  {
    // Returns without creating a timer while a task timer is already running. A timer that the
    // caller has just made is used, not replaced.
    if (!this.taskRunning)
    {
      if (this.taskTimer == null) {
        this.taskTimer = new Timer();
      }
      Thread starter = new Thread(new TaskTimerStarter());
      starter.start();
    }
  }
  
  /**
   * Runnable run on its own thread by startTaskTimer; owner gives TaskTimeTask access to
   * taskSeconds and onTaskTimeUp.
   */
  class TaskTimerStarter
    implements Runnable
  {
    // Screen whose task time the scheduled task updates
    final TaskScreen owner = TaskScreen.this;
    
    private TaskTimerStarter() {}
    
    public void run()
    {
      // taskRunning becomes true on this thread before the first tick, so a continue press during
      // the task reports the seconds left.
      TaskScreen.this.taskRunning = true;
      TaskScreen.this.taskTimer.schedule(new TaskTimeTask(this), 0L, 1000L);
    }
  }
}
