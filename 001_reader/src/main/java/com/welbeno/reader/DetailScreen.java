/*
 * Shows one detail page whose content and commands depend on the kind passed to the constructor: a
 * mail notice (1), a live forum thread (10), a book ranking (14), an actor's text (21), a chapter
 * task (30), a task description (40) or help text (99). Kinds that need server data show the
 * connect screen, start run() on a worker thread, and switch back to this canvas once the reply is
 * parsed. Kind 10 also runs two timers. One polls the thread every 3 s and records changed text;
 * the other redraws every 1 s when a change is pending. They coordinate through the suspended,
 * updating and pendingUpdate flags. Every screen change goes through the MIDlet's shared screen
 * fields.
 */
package com.welbeno.reader;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The back handlers set midlet.detailScreen to null, and refreshDisplay and pollUpdates compare
 * the current displayable against that field, so the MIDlet is expected to hold this instance
 * there while it is shown.
 */
public class DetailScreen extends PagedTextCanvas implements CommandListener, Runnable {

    Command replyCommand = null;
    Command deleteCommand = null;
    Command attachCommand = null;
    Command backCommand = null;
    Command taskCommand = null;
    Command friendCommand = null;
    Command extraCommand = null;
    Command downloadCommand = null;
    Command sendCommand = null;
    Timer pageTimer = null;
    Timer refreshTimer = null;
    /**
     * The screen kind from the constructor; commandAction and run branch on it, and any value
     * other than 1, 10, 14, 21, 30, 40 or 99 gets no commands and no listener actions.
     */
    int mode = -1;
    StringBuffer textBuffer = null;
    StringBuffer scratchBuffer = null;
    String rankResponse = "";
    String message = "";
    int counter = 0;
    /**
     * Key of the selected mail notice, parsed as an int in kind 1; used to look up, update and
     * delete the notice.
     */
    int mailId = -1;
    /**
     * List position of the same notice in mailScreen, used by the delete command to remove the
     * row.
     */
    int mailIndex = -1;
    String itemId = null;
    String senderId = null;
    String pendingText = null;
    String threadId = null;
    String pictureId = null;
    String attachmentText = null;
    /**
     * Text of the first record last fetched for the thread (kind 10); pollUpdates compares new
     * replies against it to detect changes, and refreshDisplay redraws from it.
     */
    String lastText = null;
    /**
     * Gate for the 1 s redraw task. It starts true so no redraw happens before run() finishes the
     * first load, and refreshDisplay also sets it while redrawing to avoid overlap.
     */
    boolean suspended = false;
    /**
     * Set while run() executes; startWorker checks it so a second worker thread is not started
     * while one is running.
     */
    boolean running = false;
    /**
     * Gate for the 3 s poll task; true until the first load in run() ends, and true during each
     * poll so polls do not overlap.
     */
    boolean updating = false;
    /**
     * Set by pollUpdates when the thread text changed, cleared by refreshDisplay once it has
     * redrawn the page.
     */
    boolean pendingUpdate = false;
    Vector parsedItems = null;
    /**
     * Task key from the chapter-key reply (kind 30); 0 means the chapter has no task.
     */
    int riddleKey = 0;
    /**
     * Chapter number from the same reply; if it is below midlet.currentChapter, the task counts as
     * already done.
     */
    int riddleLastChapter = 0;

    /**
     * Builds commands and initial text for the given kind. Kinds 1, 21, 40 and 99 fill their text
     * at once from MIDlet state; kinds 10, 14 and 30 fetch it in run(). Kind 1 also needs a
     * selected mail in mailScreen, and kind 21 a selection in targetMenu.
     */
    public DetailScreen(EnglishMIDlet midlet, String title, int kind) {
        super(midlet, title);
        this.mode = kind;

        if (kind == 1) {
            this.replyCommand = new Command("\u56de\u590d", Command.OK, 1);
            this.deleteCommand = new Command("\u5220\u9664", Command.OK, 2);
            this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            this.addCommand(this.replyCommand);
            this.addCommand(this.deleteCommand);
            this.addCommand(this.backCommand);
            // The selected key must parse as an int, or parseInt throws here and the screen is not
            // built.
            this.mailIndex = midlet.mailScreen.getSelectedIndex();
            this.mailId = Integer.parseInt(midlet.mailScreen.getSelectedKey());
            PlayerInfo info = midlet.getNotice(this.mailId);
            this.itemId = info.getItem01();
            this.senderId = info.getItem06();
            this.pictureId = info.getItem09().trim();

            // A trimmed picture id of "0" means no attachment. Any other id adds the attach
            // command and keeps the item10 text to show after the images load.
            if (this.pictureId.compareTo("0") != 0) {
                this.attachCommand = new Command("\u9644\u4ef6", Command.OK, 3);
                this.addCommand(this.attachCommand);
                this.attachmentText = info.getItem10().trim();
            }

            this.addText(info.getItem04());
            this.scratchBuffer = new StringBuffer("\u53d1\u9001\u4eba:");
            this.scratchBuffer.append(info.getItem07());
            this.addText(this.scratchBuffer.toString());
            this.scratchBuffer = new StringBuffer("\u65f6\u3000\u95f4:");
            this.scratchBuffer.append(info.getItem05());
            this.addText(this.scratchBuffer.toString());
            this.scratchBuffer = null;

            // mark the message as read and store it back
            if (info.getItem08().equals("0") || info.getItem08().equals("1")) {
                // Only notices whose item08 flag is "0" or "1" are touched; after this they hold
                // "1", are saved through updateNotice, and the mail list is redrawn.
                info.setItem08("1");
                midlet.updateNotice(this.mailId, info);
                // Replacing the cached entry keeps the in-memory notices map consistent with the
                // stored copy.
                midlet.notices.remove(new Integer(this.mailId));
                midlet.notices.put(new Integer(this.mailId), info);
                midlet.mailScreen.refreshList();
            }

        } else if (kind == 10) {
            this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            this.replyCommand = new Command("\u8ddf\u5e16", Command.OK, 1);
            this.friendCommand = new Command("\u4ea4\u53cb", Command.OK, 2);
            this.addCommand(this.replyCommand);
            this.addCommand(this.friendCommand);
            this.addCommand(this.backCommand);
            this.threadId = midlet.subMenu.getSelectedKey();
            midlet.userList.removeAllElements();
            // Blocks the redraw timer until run() has loaded the first page of the thread.
            this.suspended = true;

            if (this.pageTimer == null) {
                this.pageTimer = new Timer();
                TimerTask refreshTask = new TimerTask() {
                    public void run() {
                        if (!suspended){
                            refreshDisplay();
                        }
                    }
                };
                // Starts immediately and repeats every 1000 ms; the task only acts while suspended
                // is false.
                this.pageTimer.schedule(refreshTask, 0, 1000);
            }

            // Blocks the poll timer the same way until the first load finishes.
            this.updating = true;

            if (this.refreshTimer == null) {
                this.refreshTimer = new Timer();
                TimerTask pollTask = new TimerTask() {
                    public void run() {
                        if (!updating){
                            pollUpdates();
                        }
                    }
                };
                // Starts immediately and repeats every 3000 ms; the task only acts while updating
                // is false.
                this.refreshTimer.schedule(pollTask, 0, 3000);
            }

            // The first load runs on its own thread. run() clears suspended and updating at its
            // end, which lets both timers begin working.
            this.startWorker();
        } else if (kind == 14) {
            this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            this.addCommand(this.backCommand);
            // Shows the loading screen; run() swaps this screen in, or an error dialog, once the
            // ranking reply arrives.
            midlet.connectScreen.startLoading();
            this.display.setCurrent(midlet.connectScreen);
            this.startWorker();
        } else if (kind == 21) {
            this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            this.addCommand(this.backCommand);
            // Assumes actors holds PlayerInfo objects at the same positions as the targetMenu
            // entries.
            this.addText(((PlayerInfo) midlet.actors.elementAt(midlet.targetMenu.getSelectedIndex())).getItem03());
        } else if (kind == 30) {
            this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            this.taskCommand = new Command("\u4efb\u52a1", Command.OK, 1);
            this.addCommand(this.backCommand);
            this.addCommand(this.taskCommand);
            // Kind 30 does not show the connect screen itself, but run() still stops its timers
            // once the chapter-key reply arrives.
            this.startWorker();
        } else if (kind == 40) {
            this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            this.taskCommand = new Command("\u6267\u884c", Command.OK, 1);
            this.addCommand(this.backCommand);
            this.addCommand(this.taskCommand);
            this.addText("\u4efb\u52a1\u5185\u5bb9");
            this.addText(midlet.taskName);
        } else if (kind == 99) {
            this.addText(midlet.helpText);
            this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
            this.addCommand(this.backCommand);
        }

        this.setCommandListener(this);
    }

    /**
     * Handles commands per kind. Back actions return to the screen this detail was opened from and
     * clear midlet.detailScreen. Kind 10 back also cancels both timers, so polling stops when the
     * thread is left.
     */
    @Override
    public void commandAction(Command command, Displayable displayable) {
        if (mode == 1) {
            if (command == replyCommand) {
                this.midlet.inputForm = new InputForm(this.midlet, "\u56de\u590d", 1);
            } else if (command == deleteCommand) {
                // Deletion removes the notice from storage, the cache and the visible list, then
                // rebuilds mailScreen. The confirmation dialog returns to that fresh list rather
                // than to the one just edited.
                this.midlet.deleteNotice(this.mailId);
                this.midlet.notices.remove(new Integer(this.mailId));
                this.midlet.mailScreen.removeItem(this.mailIndex);
                MenuScreen dialog = new MenuScreen(this.midlet, "wap.reader.example");
                dialog.setState(-2);
                this.midlet.mailScreen = new MenuScreen2(this.midlet, "\u6536\u4ef6\u7bb1", 1);
                dialog.setPreviousScreen(this.midlet.mailScreen);
                dialog.setSelection(0);
                dialog.addText("\u8be5\u90ae\u4ef6\u5df2\u7ecf\u88ab\u5220\u9664!");
                this.display.setCurrent(dialog);
                dialog = null;
            } else if (command == backCommand) {
                this.display.setCurrent(this.midlet.mailScreen);
                this.midlet.detailScreen = null;
            } else if (command == attachCommand) {
                this.midlet.connectScreen.startLoading();
                this.display.setCurrent(this.midlet.connectScreen);
                this.startWorker();
            }
        } else if (mode == 10) {
            if (command == backCommand) {
                // Cancelling and nulling both timers stops the polling and redraw tasks for good;
                // this instance cannot restart them.
                if (this.pageTimer != null) {
                    this.pageTimer.cancel();
                    this.pageTimer = null;
                }

                if (this.refreshTimer != null) {
                    this.refreshTimer.cancel();
                    this.refreshTimer = null;
                }

                this.display.setCurrent(this.midlet.subMenu);
                this.midlet.detailScreen = null;
            } else if (command == replyCommand) {
                this.midlet.inputForm = new InputForm(this.midlet, "\u8ddf\u5e16", 8);
            } else if (command == friendCommand) {
                // Pauses redraws while the friend list is on screen. refreshDisplay also returns
                // early whenever this screen is not current.
                this.suspended = true;
                this.midlet.friendScreen = new MenuScreen2(this.midlet, "\u4e91\u8da3\u4ea4\u53cb", 15);
                this.display.setCurrent(this.midlet.friendScreen);
            }
        } else if (mode == 14) {
            this.display.setCurrent(this.midlet.menu);
            this.midlet.detailScreen = null;
        } else if (mode == 21) {
            this.display.setCurrent(this.midlet.targetMenu);
            this.midlet.detailScreen = null;
        } else if (mode == 30) {
            if (command == backCommand) {
                this.display.setCurrent(this.midlet.subMenu);
                this.midlet.detailScreen = null;
            } else if (command == taskCommand) {
                MenuScreen dialog = new MenuScreen(this.midlet, "wap.reader.example");
                dialog.setState(-2);
                dialog.setSelection(-1);
                // The checks run in order: an active countdown first (reports the seconds left),
                // then a completed earlier chapter, then no task, then an already owned product
                // card. Only when all of them pass does the task input form open.
                if (this.midlet.taskScreen.countdownRunning) {
                    dialog.setPreviousScreen(this);
                    dialog.setSelection(-1);
                    dialog.addText("\u539f\u5730\u505c\u7559" + this.midlet.chanceMax + "\u5206\u949f\uff0c" + "\u73b0\u5728\u8fd8\u5269" + this.midlet.taskScreen.countdownSeconds + "\u79d2\u3002");
                    this.display.setCurrent(dialog);
                    dialog = null;
                    return;
                }
                // Example: riddleKey 5, riddleLastChapter 3 and currentChapter 4 give 3 < 4, so
                // the task is reported as complete.
                if (this.riddleKey != 0 && this.riddleLastChapter < this.midlet.currentChapter) {
                    dialog.setPreviousScreen(this);
                    dialog.addText("\u8be5\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210\uff01");
                    this.display.setCurrent(dialog);
                    dialog = null;
                    return;
                }
                if (this.riddleKey == 0) {
                    dialog.setPreviousScreen(this);
                    dialog.addText("\u672c\u8282\u65e0\u4efb\u52a1!");
                    this.display.setCurrent(dialog);
                    dialog = null;
                    return;
                }
                // A card whose item01 equals riddleProductId means the reward was already
                // collected. The loop stops at the first match, and each item01 must parse as an
                // int.
                if (this.midlet.cards.size() > 0) {
                    boolean completed = false;
                    int count = this.midlet.cards.size();
                    int index = 0;
                    while (index < count) {
                        String productId = ((PlayerInfo) this.midlet.cards.elementAt(index)).getItem01();
                        if (this.midlet.riddleProductId == Integer.parseInt(productId)) {
                            dialog.setPreviousScreen(this);
                            dialog.addText("\u8be5\u4efb\u52a1\u5df2\u7ecf\u5b8c\u6210!");
                            this.display.setCurrent(dialog);
                            completed = true;
                            break;
                        }
                        index++;
                    }
                    if (!completed) {
                        if (this.midlet.inputForm != null) {
                            this.midlet.inputForm = null;
                        }
                        // Kind 28 of InputForm is the task answer form; it is opened on this path
                        // and again in the empty-cards branch below.
                        this.midlet.inputForm = new InputForm(this.midlet, "\u53d6\u7269\u4efb\u52a1", 28);
                        this.display.setCurrent(this.midlet.inputForm);
                    }
                } else {
                    if (this.midlet.inputForm != null) {
                        this.midlet.inputForm = null;
                    }
                    this.midlet.inputForm = new InputForm(this.midlet, "\u53d6\u7269\u4efb\u52a1", 28);
                    this.display.setCurrent(this.midlet.inputForm);
                }
                dialog = null;
            }
        } else if (mode == 40) {
            if (command == backCommand) {
                this.display.setCurrent(this.midlet.taskScreen);
                this.midlet.detailScreen = null;
            } else if (command == taskCommand) {
                this.display.setCurrent(this.midlet.menu);
                this.midlet.detailScreen = null;
            }
        } else if (mode == 99) {
            this.display.setCurrent(this.midlet.menu);
            this.midlet.detailScreen = null;
        }

    }

    /**
     * Worker body for the network-backed kinds. Each request posts a tagged body to a servlet
     * under midlet.serverUrl. The reply "-20001" is treated as a failed request and shows a
     * dialog. Otherwise the single digit after "[$RET]" is read, and only 0 leads to parsing the
     * records from "[$TYPE]" onward.
     */
    @Override
    public void run() {
        String response = "";
        int retIndex = -1;
        String retCode = "";
        // Paired with the reset at the end of the method and before the early return in kind 1, so
        // startWorker can run again afterwards.
        this.running = true;
        if (mode == 10) {
            this.loadUserList();
            response = "";
            StringBuffer buffer = new StringBuffer(this.midlet.serverUrl);
            buffer.append("/MoThreadContServlet");
            this.scratchBuffer = new StringBuffer("[$THREAD_ID]");
            this.scratchBuffer.append(this.threadId);
            // Example body: thread id 42 gives "[$THREAD_ID]42".
            response = this.midlet.postRequest(buffer.toString(), this.scratchBuffer.toString());
            buffer = null;
            this.scratchBuffer = null;
            this.midlet.connectScreen.stopTimers();
            if (response.equals("-20001")) {
                MenuScreen dialog = new MenuScreen(this.midlet, "wap.reader.example");
                dialog.setState(-2);
                dialog.setPreviousScreen(this.midlet.detailScreen);
                dialog.setSelection(-1);
                dialog.addText("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5!");
                this.display.setCurrent(dialog);
                dialog = null;
            } else {
                retIndex = response.indexOf("[$RET]");
                // "[$RET]" is six characters, so this takes the one character after it. For
                // "[$RET]0[$TYPE]..." the code is "0"; a code of "12" would read as 1.
                retCode = response.substring(retIndex + 6, retIndex + 7);
                retIndex = Integer.parseInt(retCode);
                if (retIndex == 0) {
                    response = response.substring(response.indexOf("[$TYPE]"));
                    this.parsedItems = this.midlet.parseRecords(response);
                    if (this.parsedItems.size() > 0) {
                        PlayerInfo info = (PlayerInfo) this.parsedItems.elementAt(0);
                        this.addText(info.getItem01());
                        this.lastText = info.getItem01();
                        info = null;
                    }
                    this.parsedItems = null;
                }
                this.display.setCurrent(this);
            }
            // Cleared even after a failed request, so both timers start their work once this first
            // attempt ends.
            this.suspended = false;
            this.updating = false;
            retCode = null;
        } else if (mode == 30) {
            response = "";
            StringBuffer buffer = new StringBuffer(this.midlet.serverUrl);
            buffer.append("/MoBookGetChapterKeyServlet");
            this.scratchBuffer = new StringBuffer("[$BOOK_NO]");
            this.scratchBuffer.append(this.midlet.bookNo);
            this.scratchBuffer.append("[$CHAPTER]");
            this.scratchBuffer.append(this.midlet.subMenu.getSelectedKey());
            // Example body: book 7 and chapter key 3 give "[$BOOK_NO]7[$CHAPTER]3".
            response = this.midlet.postRequest(buffer.toString(), this.scratchBuffer.toString());
            buffer = null;
            this.scratchBuffer = null;
            this.midlet.connectScreen.stopTimers();
            if (response.equals("-20001")) {
                MenuScreen dialog = new MenuScreen(this.midlet, "wap.reader.example");
                dialog.setState(-2);
                dialog.setPreviousScreen(this.midlet.subMenu);
                dialog.setSelection(-1);
                dialog.addText("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5!");
                this.display.setCurrent(dialog);
                dialog = null;
            } else {
                retIndex = response.indexOf("[$RET]");
                retCode = response.substring(retIndex + 6, retIndex + 7);
                retIndex = Integer.parseInt(retCode);
                if (retIndex == 0) {
                    response = response.substring(response.indexOf("[$TYPE]"));
                    this.parsedItems = this.midlet.parseRecords(response);
                    if (this.parsedItems.size() > 0) {
                        PlayerInfo info = (PlayerInfo) this.parsedItems.elementAt(0);
                        this.addText(info.getItem01());
                        // The first record carries the whole task: its items 02 to 09 fill
                        // riddleKey, the MIDlet's riddle and task fields, and riddleLastChapter.
                        // commandAction checks these later, and each numeric item must parse as an
                        // int.
                        this.riddleKey = Integer.parseInt(info.getItem02());
                        this.midlet.riddleQuestion = info.getItem03();
                        this.midlet.riddleAnswer = info.getItem04();
                        this.midlet.taskStart = Integer.parseInt(info.getItem05());
                        this.midlet.pendingTaskId = this.midlet.taskStart;
                        this.midlet.riddleProductId = Integer.parseInt(info.getItem06());
                        this.midlet.riddleRightText = info.getItem07();
                        this.midlet.riddleWrongText = info.getItem08();
                        this.riddleLastChapter = Integer.parseInt(info.getItem09());
                        info = null;
                    }
                    this.parsedItems = null;
                }
                this.display.setCurrent(this);
            }
            retCode = null;
        } else if (mode == 14) {
            StringBuffer buffer = new StringBuffer(this.midlet.serverUrl);
            buffer.append("/MoBookRankServlet");
            this.scratchBuffer = new StringBuffer("[$BOOK_NO]");
            this.scratchBuffer.append(this.midlet.bookNo);
            // The reply is kept in rankResponse and cleared at the end of this branch.
            this.rankResponse = this.midlet.postRequest(buffer.toString(), this.scratchBuffer.toString());
            buffer = null;
            this.midlet.connectScreen.stopTimers();
            if (this.rankResponse.equals("-20001")) {
                MenuScreen dialog = new MenuScreen(this.midlet, "wap.reader.example");
                dialog.setState(-2);
                dialog.setPreviousScreen(this.midlet.menu);
                dialog.setSelection(-1);
                dialog.addText("\u7f51\u7edc\u4e0d\u53ef\u7528,\u8bf7\u7a0d\u540e\u91cd\u8bd5!");
                this.display.setCurrent(dialog);
                dialog = null;
                // On failure this screen is dropped, and the dialog leads back to the main menu.
                this.midlet.detailScreen = null;
            } else {
                retIndex = this.rankResponse.indexOf("[$RET]");
                retCode = this.rankResponse.substring(retIndex + 6, retIndex + 7);
                retIndex = Integer.parseInt(retCode);
                if (retIndex == 0) {
                    this.rankResponse = this.rankResponse.substring(this.rankResponse.indexOf("[$TYPE]"));
                    this.parsedItems = this.midlet.parseRecords(this.rankResponse);
                    if (this.parsedItems.size() > 0) {
                        this.addText(((PlayerInfo) this.parsedItems.elementAt(0)).getItem01());
                    }
                    this.parsedItems = null;
                }
                this.display.setCurrent(this);
            }

            response = null;
            this.rankResponse = null;
        } else if (mode == 1) {
            // Clears the three image slots and asks for garbage collection before loading new
            // pictures.
            this.midlet.imageData = null;
            this.midlet.imageDataSecond = null;
            this.midlet.imageDataThird = null;
            System.gc();
            // fetch the three attachment images, each with up to four attempts
            int part = 0;
            while (part < 3) {
                int attempt = 0;
                // Example: picture id "12" and part 1 give
                // "/funnies/data/download/giftpic/121.png".
                String path = "/funnies/data/download/giftpic/" + this.pictureId.trim() + part + ".png";
                while (true) {
                    // The check comes before each fetch, so a part is tried at attempt 0, 1, 2 and
                    // 3, four times in all. A fifth pass shows the error dialog and ends the
                    // worker.
                    if (attempt > 3) {
                        this.midlet.connectScreen.stopTimers();
                        MenuScreen dialog = new MenuScreen(this.midlet, "wap.reader.example");
                        dialog.setState(-2);
                        dialog.setSelection(-1);
                        dialog.setPreviousScreen(this.midlet.menu);
                        dialog.setSelection(-1);
                        dialog.addText("\u7f51\u7edc\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u57282-3\u5206\u949f\u540e\u91cd\u8bd5!");
                        this.display.setCurrent(dialog);
                        dialog = null;
                        this.running = false;
                        return;
                    }
                    // fetchImage reports success through midlet.requestSucceeded. Only success
                    // moves on to the next part, so a later failure still aborts the whole
                    // download.
                    this.midlet.fetchImage(path, part);
                    if (this.midlet.requestSucceeded) {
                        part++;
                        break;
                    }
                    attempt++;
                }
            }
            // After all three parts load, the connect screen is reused to show the attachment text
            // and is told to return to this detail screen.
            this.midlet.connectScreen.stopTimers();
            this.midlet.connectScreen.activate();
            this.midlet.connectScreen.setNextScreen(this.midlet.detailScreen);
            this.midlet.connectScreen.clearLines();
            this.midlet.connectScreen.addText(this.attachmentText);
            this.display.setCurrent(this.midlet.connectScreen);
        }
        // Reached by every kind except the kind 1 early return, which clears the flag itself.
        this.running = false;
    }

    /**
     * Called by the 1 s timer; redraws the first page with lastText when pollUpdates has flagged
     * new content.
     */
    public void refreshDisplay() {
        Displayable current = this.display.getCurrent();
        // Does nothing while another screen, such as the friend list or a dialog, is in front.
        if (current != this.midlet.detailScreen)
            return;
        if (!this.suspended) {
            // suspended also guards against overlapping redraws from consecutive timer ticks.
            this.suspended = true;
            // Redraws only when the reader is on page 0, so a reader who has paged forward is not
            // moved. The update stays pending until they return to the first page.
            if ((this.midlet.detailScreen != null) && (this.display.getCurrent() == this.midlet.detailScreen) && this.pageIndex == 0 && this.pendingUpdate) {
                this.midlet.detailScreen.clearLines();
                this.midlet.detailScreen.addText(this.lastText);
                this.midlet.detailScreen.repaint();
                this.pendingUpdate = false;
            }
            current = null;
            this.suspended = false;
        }
    }

    /**
     * Called by the 3 s timer. It fetches the thread again on the timer thread and, if the first
     * record's text differs from lastText, reloads the user list and marks the page for redraw.
     */
    public void pollUpdates() {
        System.gc();
        Displayable current = this.display.getCurrent();
        // Skips the request while this screen is not in front, so no polling happens behind
        // dialogs or other screens.
        if (current != this.midlet.detailScreen) {
            return;
        }
        if (!this.updating) {
            StringBuffer buffer2 = null;
            // Set before the blocking request, so the next timer tick is skipped until this one
            // finishes.
            updating = true;
            String response = "";
            StringBuffer buffer = new StringBuffer(this.midlet.serverUrl);
            buffer.append("/MoThreadContServlet");
            buffer2 = new StringBuffer("[$THREAD_ID]");
            buffer2.append(this.threadId);
            response = this.midlet.postRequest(buffer.toString(), buffer2.toString());
            buffer = null;
            buffer2 = null;
            if (!response.equals("-20001")) {
                int retIndex = response.indexOf("[$RET]");
                String retCode = response.substring(retIndex + 6, retIndex + 7);
                retIndex = Integer.parseInt(retCode);
                if (retIndex == 0) {
                    response = response.substring(response.indexOf("[$TYPE]"));
                    this.parsedItems = this.midlet.parseRecords(response);
                    if (this.parsedItems.size() > 0) {
                        PlayerInfo info = (PlayerInfo) this.parsedItems.elementAt(0);
                        // Unchanged text causes no user list request and no redraw.
                        if (!info.getItem01().equals(this.lastText)) {
                            this.loadUserList();
                            this.lastText = null;
                            this.lastText = info.getItem01();
                            this.pendingUpdate = true;
                        }
                        info = null;
                    }
                    this.parsedItems = null;
                }
                retCode = null;
            }
            response = null;
            // Reached on both success and the "-20001" failure, so polling continues on the next
            // tick.
            updating = false;
        }
        current = null;
    }

    /**
     * Fetches the users of the current thread for midlet.userName. On a 0 return code,
     * midlet.userList is replaced by the parsed records; on any other outcome it keeps its
     * previous contents.
     */
    void loadUserList() {
        String response = "";
        StringBuffer buffer = new StringBuffer(this.midlet.serverUrl);
        StringBuffer buffer1 = new StringBuffer();
        buffer.append("/MoThreadUserListServlet");
        buffer1.append("[$THREAD_ID]");
        buffer1.append(this.threadId);
        buffer1.append("[$FUNP_ID]");
        buffer1.append(this.midlet.userName);
        response = this.midlet.postRequest(buffer.toString(), buffer1.toString());
        buffer = null;
        buffer1 = null;
        if (!response.equals("-20001")) {
            int retIndex = response.indexOf("[$RET]");
            String retCode = response.substring(retIndex + 6, retIndex + 7);
            retIndex = Integer.parseInt(retCode);
            if (retIndex == 0) {
                this.midlet.userList.removeAllElements();
                response = response.substring(response.indexOf("[$TYPE]"));
                // The list is emptied and then replaced by a new vector, so code holding the old
                // Vector sees it empty.
                this.midlet.userList = this.midlet.parseRecords(response);
                retCode = null;
            }
        }
        response = null;
    }

    /**
     * Runs run() on a new thread unless a worker is already marked running.
     */
    public void startWorker() {
        if (!this.running) {
            new Thread(this).start();
        }

    }
}
