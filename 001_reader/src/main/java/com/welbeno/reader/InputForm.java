/*
 * Collects user text for one of several submit modes and turns it into either a local answer check
 * or a server request. The constructor picks widgets by mode: the content modes show a
 * 200-character TextBox at once, while the registration, answer and friend modes fill the form
 * itself. commandAction validates input on the UI thread and then shows a result screen, or calls
 * buildRequest or startWorker so that run does the network work on a background thread. run
 * dispatches on the same mode to register, to addCard with retries, or to a posted request whose
 * reply is judged by the digit after the [$RET] marker. urlBuffer, paramBuffer, giftId and sentMsg
 * carry state from the UI thread to that worker.
 */
package com.welbeno.reader;

import java.util.Vector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Multi-purpose text input form with support for books, forums,
 * scene challenges and registration forms.
 */
public class InputForm extends Form implements CommandListener, Runnable {
    /** Parent MIDlet */
    EnglishMIDlet midlet = null;
    /** Device display */
    Display display = null;

    // Commands
    Command okCommand = null;
    Command backCommand = null;
    Command helpCommand = null;
    Command skipCommand = null;

    // Text fields
    TextField friendNumberField = null;
    /**
     * Only the fields that belong to the current mode are created and the rest stay null, so each
     * read of a field sits inside the branch for its mode.
     */
    TextField nicknameField = null;
    TextField hintField = null;
    TextField answerField = null;
    TextField passwordField = null;

    // Choice groups
    ChoiceGroup networkChoice = null;
    ChoiceGroup unusedChoice = null;

    /** Multi-line text box for longer content */
    TextBox contentBox = null;

    /** Form mode constant derived from submitType */
    private int mode = -1;
    /** Buffered URL for the current action */
    StringBuffer urlBuffer = null;
    /** Buffered parameters for the current action */
    StringBuffer paramBuffer = null;
    /** Server response of the last operation */
    String response = "";
    /** Optional identifier of a gift/card involved in the request */
    String giftId = null;
    /** The sent-message screen, which run shows once the server has answered */
    MenuScreen sentMsg = null;
    /** Indicates if background work is running */
    boolean running = false;
    /** Reset when an empty riddle answer is rejected */
    boolean sending = false;
    /** Flag indicating success in adding a card */
    boolean success = true;
    /** Retry counter when adding cards */
    int retryCount = 0;

    /**
     * submitType is stored in mode, which is set only here and drives every later branch. For
     * modes 1, 7, 8, 13, 16, 23 and 33 only the TextBox gets commands and is made current, so the
     * form stays empty. For 11, 15, 18, 19 and 28 the form is filled and given this listener, but
     * it is not made current here. Any other value leaves the form with no items and no commands.
     */
    public InputForm(EnglishMIDlet m, String title, int submitType) {
        super(title);

        //initialize display
        midlet = m;
        display = Display.getDisplay(midlet);
        mode = submitType;

        if (mode == 1 // send message on book detail screen
        || mode == 7 // create forum thread
        || mode == 8 // post forum reply
        || mode == 13 // reply to a message
        || mode == 16 // send message to a friend
        || mode == 23 // send gift to friend
        || mode == 33) { // send gift from the gift screen
            // Multi-line content entry form
            okCommand = new Command("\u53d1\u9001", Command.OK, 1);
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            // The content is limited to 200 characters. This box, not the form, becomes the
            // current screen.
            contentBox = new TextBox("\u5185\u5bb9", "", 200, TextField.ANY);
            contentBox.addCommand(okCommand);
            contentBox.addCommand(backCommand);
            contentBox.setCommandListener(this);
            display.setCurrent(contentBox);

        } else if (mode == 11) {
            // Registration form
            String tmp = "昵称为任意10个字母、数字和汉字的组合，密码必须为6位数字.\n";
            okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

            // Input fields
            nicknameField = new TextField(tmp + "\u6635    \u79f0:", "", 20, TextField.ANY);
            // The NUMERIC constraint limits entry to digits, and the maximum size of 6 matches the
            // exact length that commandAction demands.
            passwordField = new TextField("\u5bc6    \u7801:", "", 6, TextField.NUMERIC);

            // Network connection preference
            networkChoice = new ChoiceGroup("\u8054\u7f51\u65b9\u5f0f:",
               Choice.EXCLUSIVE, new String[] {"\u52a8\u611f\u5730\u5e261",
                "\u52a8\u611f\u5730\u5e262",
                "\u5168\u7403\u901a",
                "\u8054\u901aCDMA"}, null);

            // Select previously used network mode
            if (midlet.serverMode == 0) {
                networkChoice.setSelectedIndex(0, true);
            } else if (midlet.serverMode == 1) {
                networkChoice.setSelectedIndex(1, true);
            } else if (midlet.serverMode == 2) {
                networkChoice.setSelectedIndex(2, true);
            } else {
                networkChoice.setSelectedIndex(3, true);
            }

            //assemble the form
            this.addCommand(okCommand);
            this.addCommand(backCommand);
            this.append(nicknameField);
            this.append(passwordField);
            this.append(networkChoice);
            this.setCommandListener(this);

        } else if (mode == 18) {
            // Scene selection prompt form
            okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            // skipCommand also has type OK, with priority 2 after okCommand. commandAction tells
            // the two apart by reference, not by type.
            skipCommand = new Command("\u8df3\u8fc7", Command.OK, 2);
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

            // The question text from the midlet becomes the field label. commandAction compares
            // the trimmed input with keyAnswer.
            answerField = new TextField(midlet.keyQuestion + "\n输入:", "", 20, TextField.ANY);

            this.addCommand(okCommand);
            this.addCommand(skipCommand);
            this.addCommand(backCommand);
            this.append(answerField);
            this.setCommandListener(this);

        } else if (mode == 28) {
            // Riddle answer form
            okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

            // Same layout as the scene form but with no skip command. The input is checked against
            // riddleAnswer.
            answerField = new TextField(midlet.riddleQuestion + "\n输入:", "", 20, TextField.ANY);

            this.addCommand(okCommand);
            this.addCommand(backCommand);
            this.append(answerField);
            this.setCommandListener(this);

        } else if (mode == 19) {
            // Task answer form
            okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

            // The task name is the label here. The input is checked against taskAnswer, after the
            // time-limit check.
            answerField = new TextField(midlet.taskName + "\n输入:", "", 20, TextField.ANY);

            this.addCommand(okCommand);
            this.addCommand(backCommand);
            this.append(answerField);
            this.setCommandListener(this);

        } else if (mode == 15) {
            // Add friend form
            backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
            // Takes a number of up to 12 digits. commandAction rejects it when it equals the
            // user's own userName.
            friendNumberField = new TextField("漫连号:", "", 12, TextField.NUMERIC);
            this.addCommand(okCommand);
            this.addCommand(backCommand);
            this.append(friendNumberField);
            this.setCommandListener(this);
        }
    }

    //interface functions
    // Synchronized so that run, which shows sentMsg, waits until this has set it.
    public synchronized void commandAction(Command c, Displayable s) {
        // Dispatches first on mode, then on the command. In the content modes any command other
        // than okCommand acts as back, and okCommand with whitespace-only content is ignored,
        // which leaves the box on screen.
        if (mode == 1
                || mode == 13
                || mode == 16
                || mode == 23
                || mode == 33) {
            if (c == okCommand) {
                //send the message in separate thread
                if (contentBox.getString().trim().length() > 0) {
                    // buildRequest reads the content and the selected keys of subMenu,
                    // friendScreen, giftCardScreen or giftScreen. It must run before modes 23 and
                    // 33 remove the selected gift below, or the wrong gift id would be sent.
                    buildRequest();
                    MenuScreen tmpMsg = new MenuScreen(midlet, "wap.portal.example");
                    // tmpMsg is built as the success screen in advance. run rewrites its text and
                    // state when the reply shows a failure.
                    tmpMsg.setState(MenuScreen.DELAY_MS);
                    tmpMsg.setSelection(0);
                    // Chooses the screen the result leads back to. For modes 23 and 33 the gift is
                    // also dropped from the local lists before the server has answered.
                    if (mode == 1) {
                        tmpMsg.setPreviousScreen(midlet.detailScreen);
                    } else if (mode == 13) {
                        tmpMsg.setPreviousScreen(midlet.subMenu);
                    } else if (mode == 16) {
                        tmpMsg.setPreviousScreen(midlet.friendScreen);
                    } else if (mode == 23) {
                        // Selected keys "1" and "2" are never removed. For any other key, the same
                        // index is removed from gifts and from the canvas, so the two stay
                        // aligned item for item.
                        if ( ! midlet.subMenu.getSelectedKey().equals("1")
                        && ! midlet.subMenu.getSelectedKey().equals("2")) {
                            midlet.gifts.removeElementAt(midlet.subMenu.getSelectedIndex());
                            midlet.subMenu.removeItem(midlet.subMenu.getSelectedIndex());
                            midlet.subMenu.repaint();
                        }
                        tmpMsg.setPreviousScreen(midlet.subMenu);
                        // The midlet's references to the card screen and to this form are cleared.
                        // The worker thread already started still runs on this object.
                        midlet.giftCardScreen = null;
                        midlet.inputForm = null;
                    } else if (mode == 33) {
                        // Same paired removal as mode 23, applied to giftScreen and gifts. Here
                        // giftCardScreen and inputForm stay set.
                        if ( ! midlet.giftScreen.getSelectedKey().equals("1")
                        && ! midlet.giftScreen.getSelectedKey().equals("2")) {
                            midlet.gifts.removeElementAt(midlet.giftScreen.getSelectedIndex());
                            midlet.giftScreen.removeItem(midlet.giftScreen.getSelectedIndex());
                            midlet.giftScreen.repaint();
                        }
                        tmpMsg.setPreviousScreen(midlet.giftScreen);
                    }
                    tmpMsg.addText("发送成功!");
                    // The loader shows until run has the server's answer.
                    sentMsg = tmpMsg;
                    // The loader starts and becomes current. run later calls stopTimers and
                    // replaces it with sentMsg.
                    midlet.connectScreen.startLoading();
                    display.setCurrent(midlet.connectScreen);
                    tmpMsg = null;
                }
            } else {
                // Back returns to the screen matching the mode. Mode 23 goes to giftCardScreen,
                // not to subMenu, which was the success target.
                if (mode == 1) {
                    display.setCurrent(midlet.detailScreen);
                } else if (mode == 13) {
                    display.setCurrent(midlet.subMenu);
                } else if (mode == 16) {
                    display.setCurrent(midlet.friendScreen);
                } else if (mode == 23) {
                    display.setCurrent(midlet.giftCardScreen);
                } else if (mode == 33) {
                    display.setCurrent(midlet.giftScreen);
                }
            }
        } else if (mode == 11) {
            // Registration form
            if (c == backCommand) {
                // Back drops the midlet's reference to this registration form as well as showing
                // the login screen.
                display.setCurrent(midlet.loginScreen);
                midlet.registerForm = null;
            } else if (c == okCommand) {
                //connect in separate thread
                if (nicknameField.getString().trim().length() == 0
                || nicknameField.getString().trim().length() > 10) {
                    MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                    waitMsg.setState( -2);
                    waitMsg.setPreviousScreen(this);
                    waitMsg.setSelection(1);
                    waitMsg.addText("昵称不能为空且不能超过10个字!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                } else if (passwordField.getString().trim().length() != 6
                           || passwordField.getString().trim().length() == 0) {
                    // Password must be numeric with 6 digits
                    // The trimmed password must be exactly 6 characters long. The NUMERIC
                    // constraint of the field limits entry to digits.
                    MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                    waitMsg.setState( -2);
                    waitMsg.setPreviousScreen(this);
                    waitMsg.setSelection(1);
                    waitMsg.addText("请输入6位数字密码!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                } else {
                    //save server mode and url
                    midlet.serverMode = networkChoice.getSelectedIndex();
                    if (midlet.serverMode == 0
                            || midlet.serverMode == 2
                            || midlet.serverMode == 3) {
                        midlet.serverUrl = midlet.defaultServerUrl;
                    } else {
                        midlet.serverUrl = midlet.fallbackServerUrl;
                    }
                    // register reads the nickname and password fields again on the worker thread.
                    // The form stays behind the loader, so the fields keep their values.
                    midlet.nickname = nicknameField.getString().trim();
                    midlet.connectScreen.startLoading();
                    display.setCurrent(midlet.connectScreen);
                    startWorker();
                }
            }
        } else if (mode == 18) {
            // Scene completion prompt
            if (c == backCommand) {
                display.setCurrent(midlet.taskScreen);
                midlet.inputForm = null;
            } else if (c == okCommand) {
                // Both sides are trimmed and compared with compareTo, so case and inner spaces
                // count: "Abc" against a keyAnswer of "abc" is wrong.
                MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                waitMsg.setState( -2);
                String info = "";
                //compare the answer
                if (answerField.getString().trim().length() == 0) {
                    info = "答案不能为空!";
                    waitMsg.setPreviousScreen(this);
                    waitMsg.setSelection(1);
                    waitMsg.addText(info);
                    info = null;
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                    return;
                } else {
                    waitMsg.setSelection(1);
                    if (answerField.getString().trim().compareTo(midlet.keyAnswer.trim()) == 0) {
                        info = midlet.keyRightText;
                        // Removing both commands stops this solved form from starting a second
                        // card request or a skip. The worker then calls addCard, which sends
                        // keyProductId because the mode is 18.
                        this.removeCommand(okCommand);
                        this.removeCommand(skipCommand);
                        // The worker runs addCard() with mode 18, which sends keyProductId.
                        startWorker(); //add a new scene card to created card list
                        waitMsg.addText(info);
                        midlet.nextScene = new NextSceneScreen(midlet);
                        midlet.nextScene.startAnimation();
                        waitMsg.setPreviousScreen(midlet.nextScene); //show next scene
                    } else {
                        // With chanceMax above zero each wrong answer costs one chance. Example:
                        // chanceMax 3 and chancesLeft 1 drop chancesLeft to 0, the screen leads
                        // back to taskScreen, and countdownSeconds becomes 3 * 60 = 180 before
                        // startCountdown.
                        if (midlet.chanceMax > 0) {
                            midlet.chancesLeft--;
                            if (midlet.chancesLeft == 0) {
                                waitMsg.addText("给你的机会都已用完，现在罚你原地停留" + midlet.chanceMax + "分钟。");
                                waitMsg.setPreviousScreen(midlet.taskScreen);
                                midlet.taskScreen.countdownSeconds = midlet.chanceMax
                                                                       * 60;
                                midlet.taskScreen.startCountdown();
                            } else {
                                waitMsg.setPreviousScreen(this);
                                info = "对不起，本任务你还有" + midlet.chancesLeft + "次机会.";
                                waitMsg.addText(info);
                                info = null;
                            }
                        } else { //does not penalty
                            // With chanceMax at zero or below, wrong answers cost nothing and
                            // keyWrongText is shown, leading back to this form.
                            waitMsg.addText(midlet.keyWrongText);
                            waitMsg.setPreviousScreen(this);
                        }

                    }
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                }
            } else if (c == skipCommand) { //show next scene
                // Skip removes the same two commands as a correct answer, but it starts no worker,
                // so no card is added.
                this.removeCommand(okCommand);
                this.removeCommand(skipCommand);
                midlet.nextScene = new NextSceneScreen(midlet);
                midlet.nextScene.startAnimation();
                display.setCurrent(midlet.nextScene);
            }
        } else if (mode == 28) {
            // Riddle checking
            if (c == backCommand) {
                display.setCurrent(midlet.detailScreen);
                midlet.inputForm = null;
            } else if (c == okCommand) {
                MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                waitMsg.setState( -2);
                //compare the answer
                if (answerField.getString().trim().length() == 0) {
                    waitMsg.setPreviousScreen(this);
                    waitMsg.setSelection(1);
                    waitMsg.addText("答案不能为空!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                    sending = false;
                    return;
                } else {
                    // Riddle results lead back to detailScreen whether the answer is right or
                    // wrong. Only an empty answer returns to this form.
                    waitMsg.setPreviousScreen(midlet.detailScreen);
                    waitMsg.setSelection(1);
                    String info = "";
                    if (answerField.getString().trim().compareTo(midlet.riddleAnswer.trim()) == 0) {
                        info = midlet.riddleRightText;
                        this.removeCommand(okCommand); //disable ok command
                        waitMsg.addText(info);
                        // run calls addCard with mode 28, which takes the riddleProductId branch.
                        startWorker(); //add a card
                    } else {
                        info = midlet.riddleWrongText;
                        waitMsg.addText(info);
                    }
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                }
            }
        } else if (mode == 19) {
            // Task answer checking
            if (c == backCommand) {
                display.setCurrent(midlet.taskScreen);
                midlet.inputForm = null;
            } else if (c == okCommand) {
                MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                waitMsg.setState( -2);
                waitMsg.setSelection(1);
                // The time check comes before the empty check and the answer check. When a limit
                // is set (taskMinutes above zero) and the timer is no longer running, any
                // submission is refused and leads back to taskScreen.
                if (midlet.taskMinutes > 0
                        && !midlet.taskScreen.taskRunning) { //running out of time
                    waitMsg.setPreviousScreen(midlet.taskScreen);
                    waitMsg.setSelection(1);
                    waitMsg.addText("本次任务时间已经用完，请操作“继续”重新开始本任务!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                    return;
                }
                //compare the answer
                if (answerField.getString().trim().length() == 0) {
                    waitMsg.setPreviousScreen(this);
                    waitMsg.setSelection(1);
                    waitMsg.addText("答案不能为空!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                    return;
                }
                // This mode starts no worker, so a correct task answer is handled entirely on the
                // device. The timer is stopped only when a limit is active and still running; with
                // taskMinutes 0 only taskRightText is added.
                if (answerField.getString().trim().compareTo(midlet.taskAnswer.trim()) == 0) {
                    String info = midlet.taskRightText;
                    this.removeCommand(okCommand); //disable ok command
                    if (midlet.taskMinutes > 0
                        && midlet.taskScreen.taskRunning) { //complete in the limit time
                        midlet.taskScreen.taskRunning = false; //stop task timer
                        // The timer is cancelled when present and then nulled, and taskRunning is
                        // already false, so the time check above sees the task as stopped.
                        if (midlet.taskScreen.taskTimer != null) {
                            midlet.taskScreen.taskTimer.cancel();
                        }
                        midlet.taskScreen.taskTimer = null;
                        waitMsg.addText("真不错，在规定时间内完成了该任务!");
                    }
                    waitMsg.addText(info);
                    midlet.nextScene = new NextSceneScreen(midlet);
                    midlet.nextScene.startAnimation();
                    waitMsg.setPreviousScreen(midlet.nextScene);
                    midlet.taskProgress = 0; //completed
                } else {
                    waitMsg.setPreviousScreen(this);
                    waitMsg.addText(midlet.taskWrongText);
                }
                display.setCurrent(waitMsg);
                waitMsg = null;
            }

        } else if (mode == 15) {
            // Add friend by 漫连号
            if (c == backCommand) {
                display.setCurrent(midlet.subMenu);
                midlet.inputForm = null;
            } else if (c == okCommand) {
                // Rejects a blank number and the user's own number, so nobody adds themselves. The
                // equality test uses the field text untrimmed.
                if (mode == 15
                        && (friendNumberField.getString().trim().length() == 0
                            || friendNumberField.getString().equals(midlet.userName))) {
                    MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                    waitMsg.setState( -2);
                    waitMsg.setPreviousScreen(this);
                    waitMsg.setSelection(1);
                    waitMsg.addText("请输入对方的漫连号!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                } else {
                    // The message screen shows before the request is sent. The worker's reply only
                    // decides whether the friend list is reloaded and does not change this screen.
                    MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                    waitMsg.setState(MenuScreen.DELAY_MS);
                    waitMsg.setSelection(0);
                    waitMsg.setPreviousScreen(midlet.subMenu);
                    waitMsg.addText("交友信息已发出!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                    midlet.inputForm = null;
                    buildRequest();
                }
            }
        } else if (mode == 7
                || mode == 8) {
            // Forum posting form
            if (c == okCommand) {
                // Blank content is ignored. Mode 7 shows the connectScreen loader while the worker
                // posts, whereas mode 8 shows its message at once with detailScreen behind it.
                if (contentBox.getString().trim().length() > 0) {
                    if (mode == 7) {
                        midlet.connectScreen.startLoading();
                        display.setCurrent(midlet.connectScreen);
                        buildRequest();
                    } else {
                        buildRequest();
                        MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                        waitMsg.setState(MenuScreen.DELAY_MS);
                        waitMsg.setSelection(0);
                        waitMsg.setPreviousScreen(midlet.detailScreen);
                        waitMsg.addText("跟帖创建中!");
                        display.setCurrent(waitMsg);
                        waitMsg = null;
                    }
                    midlet.inputForm = null;
                }
            } else {
                midlet.inputForm = null;
                if (mode == 7) {
                    display.setCurrent(midlet.subMenu);
                } else {
                    display.setCurrent(midlet.detailScreen);
                }
            }
        }

    }

    /**
     * Build a request according to the mode.
     */
    void buildRequest() {
        // Builds a request as a servlet path appended to serverUrl and a parameter string of
        // bracketed markers, each followed directly by its value. For example, mode 15 with
        // userName 100 and friend number 200 gives "[$FUNP_ID]100[$OFUNP_ID]200". Free text goes
        // through toUnicodeEscape while ids are appended as they are, and the method ends by
        // starting the worker that posts both buffers.
        if (mode == 1) {
            urlBuffer = new StringBuffer();
            paramBuffer = new StringBuffer();

            urlBuffer.append(midlet.serverUrl);
            urlBuffer.append("/MoGamePostMessageServlet");
            paramBuffer.append("[$SFUNP_ID]");
            paramBuffer.append(midlet.userName);
            paramBuffer.append("[$RFUNP_ID]");
            paramBuffer.append(midlet.detailScreen.senderId);
            paramBuffer.append("[$NOT_CONT]");
            paramBuffer.append(EnglishMIDlet.toUnicodeEscape(contentBox.getString()));

        } else if (mode == 7) {
            urlBuffer = new StringBuffer(midlet.serverUrl);
            urlBuffer.append("/MoNewThreadServlet");
            paramBuffer = new StringBuffer("[$FUNP_ID]");
            paramBuffer.append(midlet.userName);
            paramBuffer.append("[$GROUP_CD]");
            paramBuffer.append(midlet.groupCode);
            paramBuffer.append("[$THREAD_TITLE]");
            paramBuffer.append(EnglishMIDlet.toUnicodeEscape(contentBox.getString()));

        } else if (mode == 8) {
            urlBuffer = new StringBuffer(midlet.serverUrl);
            urlBuffer.append("/MoReplyThreadlServlet");
            paramBuffer = new StringBuffer("[$FUNP_ID]");
            paramBuffer.append(midlet.userName);
            paramBuffer.append("[$GROUP_CD]");
            paramBuffer.append(midlet.groupCode);
            paramBuffer.append("[$THREAD_ID]");
            // The thread being replied to is whichever entry subMenu has selected when this runs.
            paramBuffer.append(midlet.subMenu.getSelectedKey());
            paramBuffer.append("[$REPLY_CONT]");
            paramBuffer.append(EnglishMIDlet.toUnicodeEscape(contentBox.getString()));

        } else if (mode == 13
                  || mode == 16
                  || mode == 23
                  || mode == 33) {
            urlBuffer = new StringBuffer();
            paramBuffer = new StringBuffer();

            urlBuffer.append(midlet.serverUrl);
            // Messages (13, 16) and gifts (23, 33) share one parameter layout and differ only in
            // the servlet and the trailing gift id.
            if (mode != 23
                && mode != 33)
                urlBuffer.append("/MoGamePostMessageServlet");
            else
                urlBuffer.append("/MoGamePostGiftServlet");

            paramBuffer.append("[$SFUNP_ID]");
            paramBuffer.append(midlet.userName);

            paramBuffer.append("[$RFUNP_ID]");
            // The recipient comes from subMenu for 13, from friendScreen for 16 and 33, and from
            // giftCardScreen for 23.
            if (mode == 13) { //use friend funp-id
                paramBuffer.append(midlet.subMenu.getSelectedKey());
            } else if (mode == 16
                      || mode == 33) { //use friend funp-id
                paramBuffer.append(midlet.friendScreen.getSelectedKey());
            } else if (mode == 23) {
                paramBuffer.append(midlet.giftCardScreen.getSelectedKey());
            }

            paramBuffer.append("[$NOT_CONT]");
            paramBuffer.append(EnglishMIDlet.toUnicodeEscape(contentBox.getString()));
            // giftId is kept so that deleteGiftCard, which the worker runs after the post, names
            // the same gift. commandAction removes that selection from the lists right after this
            // call.
            if (mode == 23) { //selected gift id
                paramBuffer.append("[$GIFT_ID]");
                giftId = midlet.subMenu.getSelectedKey();
                paramBuffer.append(midlet.subMenu.getSelectedKey());
            }
            if (mode == 33) {
                paramBuffer.append("[$GIFT_ID]");
                giftId = midlet.giftScreen.getSelectedKey();
                paramBuffer.append(midlet.giftScreen.getSelectedKey());
            }

        } else if (mode == 15) {
            urlBuffer = new StringBuffer(midlet.serverUrl);
            urlBuffer.append("/MoAddFriendServlet");
            paramBuffer = new StringBuffer("[$FUNP_ID]");
            paramBuffer.append(midlet.userName); //funp-id
            paramBuffer.append("[$OFUNP_ID]");
            paramBuffer.append(friendNumberField.getString()); //the other funp-id
        }

        startWorker();
    }

    /**
     * Register a new user.
     */
    void register() {
        // Runs on the worker thread. It posts the escaped nickname and the password, then either
        // shows a message screen or stores the returned credentials and hands over to the login
        // thread. The network-failure screen leads back to loginScreen, and the refusal screen
        // leads back to this form.
        StringBuffer requestUrl = new StringBuffer(midlet.serverUrl);
        requestUrl.append("/MoBookRegisteServlet");
        StringBuffer param = new StringBuffer("[$NICK]");
        param.append(EnglishMIDlet.toUnicodeEscape(nicknameField.getString()));
        param.append("[$PWD]");
        param.append(passwordField.getString());

        String reply = midlet.postRequest(requestUrl.toString(), param.toString());
        param = null;
        requestUrl = null;

        if (reply.equals("-20001")) { //unavailable
            MenuScreen tmpMsg = new MenuScreen(midlet, "wap.portal.example");
            tmpMsg.setState( -2);
            tmpMsg.setPreviousScreen(midlet.loginScreen);
            tmpMsg.setSelection( -1);
            tmpMsg.addText("网络暂不可用，联网方式有误或网络故障，请选择新的联网方式或在2-3分钟后重试!");
            display.setCurrent(tmpMsg);
            tmpMsg = null;
        } else {
            //valid response, parse the result
            int p = reply.indexOf("[$RET]");
            // The status is the single character after "[$RET]", which is 6 characters long, hence
            // p + 6 to p + 7. For example "[$RET]0[$TYPE]..." yields "0" and success; any other
            // digit is a refusal, and a non-digit makes parseInt throw.
            if (Integer.parseInt(reply.substring(p + 6, p + 7)) == 0) { //succeeded
                p = reply.indexOf("[$TYPE]");
                // The reply is cut to start at "[$TYPE]" before parsing. The first parsed element
                // is a PlayerInfo whose getItem01() and getItem02() values are stored as the user
                // name and password.
                reply = reply.substring(p);
                Vector v = midlet.parseRecords(reply);
                PlayerInfo tmpPlayer = (PlayerInfo) v.elementAt(0);
                midlet.userName = tmpPlayer.getItem01();
                midlet.userPassword = tmpPlayer.getItem02();
                tmpPlayer = null;

                // firstLogin is set and the account saved after the credentials are on the midlet
                // and before the login thread starts. Dropping registerForm releases the midlet's
                // reference to this form.
                midlet.firstLogin = true;
                midlet.loginScreen.saveAccount();
                midlet.registerForm = null;
                new Thread(midlet.loginScreen).start(); //start login thread
            } else {
                //display failure
                MenuScreen tmpMsg = new MenuScreen(midlet, "wap.portal.example");
                tmpMsg.setState( -2);
                tmpMsg.setPreviousScreen(this);
                tmpMsg.setSelection( -1);
                tmpMsg.addText("对不起，注册失败！");
                display.setCurrent(tmpMsg);
                tmpMsg = null;
            }
        }
    }

    /**
     * Add a card for the current book.
     */
    void addCard() {
        // Posts the book number, user and a product id to add a card, and reports back only
        // through success. It sets success to false only for the reply "-20001", so run retries
        // just that case. A zero status replaces cards with the list parsed from "[$TYPE]" onward,
        // and a non-zero status leaves both cards and success unchanged.
        StringBuffer requestUrl = new StringBuffer(midlet.serverUrl);
        requestUrl.append("/MoBookAddCardServlet");
        StringBuffer param = new StringBuffer("[$BOOK_NO]");
        param.append(midlet.bookNo);
        param.append("[$FUNP_ID]");
        param.append(midlet.userName);
        param.append("[$PRODUCT_ID]");
        // Mode 18 (scene) sends keyProductId; every other caller (mode 28, riddle) sends
        // riddleProductId.
        if (mode == 18) {
            param.append(midlet.keyProductId); //use card product id
        } else {
            param.append(midlet.riddleProductId);
        }

        String reply = midlet.postRequest(requestUrl.toString(), param.toString());
        param = null;
        requestUrl = null;

        if (reply.equals("-20001")) { //experiencing network problems
            success = false;
        } else {
            int p = reply.indexOf("[$RET]");
            if (Integer.parseInt(reply.substring(p + 6, p + 7)) == 0) { //succeeded
                // The old Vector is emptied first, so any other holder of that object also sees it
                // cleared, and then cards points at the newly parsed Vector.
                midlet.cards.removeAllElements(); //delete old cards
                //replace old card list with a new one prepared by server
                p = reply.indexOf("[$TYPE]");
                midlet.cards = midlet.parseRecords(reply.substring(p));
            }
        }
        reply = null;
    }

    /**
     * Delete a gift card.
     */
    void deleteGiftCard() {
        // Runs after the gift post in modes 23 and 33 and sends the giftId saved by buildRequest.
        // On status 0 the server's list replaces gifts, which also replaces the local removal made
        // in commandAction.
        StringBuffer requestUrl = new StringBuffer(midlet.serverUrl);
        requestUrl.append("/MoBookDelGiftCardServlet");
        StringBuffer param = new StringBuffer("[$BOOK_NO]");
        param.append(midlet.bookNo);
        param.append("[$FUNP_ID]");
        param.append(midlet.userName);
        param.append("[$PRODUCT_ID]");
        param.append(giftId);

        String reply = midlet.postRequest(requestUrl.toString(), param.toString());
        param = null;
        requestUrl = null;

        // On a network failure gifts is left unchanged, so it still holds the local removal
        // made in commandAction.
        if (reply.equals("-20001")) { //experiencing network problems
            //keep the original list
        } else {
            int p = reply.indexOf("[$RET]");
            if (Integer.parseInt(reply.substring(p + 6, p + 7)) == 0) { //succeeded
                midlet.gifts.removeAllElements(); //delete old cards
                //replace old card list with a new one prepared by server
                p = reply.indexOf("[$TYPE]");
                midlet.gifts = midlet.parseRecords(reply.substring(p));
            }
        }
        reply = null;
    }

    /**
     * Worker body started by startWorker. running marks it busy for the whole call, so startWorker
     * does not launch another worker while this flag is set. Mode 11 registers, modes 18 and 28
     * add a card with retries, and every other mode posts the buffers from buildRequest.
     */
    public void run() {
        running = true;

        if (mode == 11) { //new user registration
            register();
        } else if (mode == 18
                   || mode == 28) {
            // Retry trace: attempts run with retryCount 0, 1 and 2, and after each failure success
            // is reset to true and the count rises. After the third failure retryCount is 3 and
            // the failure screen appears. A reply with a non-zero status does not clear success,
            // so the loop ends without a retry.
            success = true;
            retryCount = 0;
            //try 3 times if fails
            while (success) {
                // The failure screen returns to the main menu, and the retry loop stops.
                if (retryCount >= 3) {
                    //display general failure
                    MenuScreen waitMsg = new MenuScreen(midlet, "wap.portal.example");
                    waitMsg.setState( -2);
                    waitMsg.setSelection( -1);
                    waitMsg.setPreviousScreen(midlet.menu);
                    waitMsg.setSelection( -1);
                    waitMsg.addText("网络暂不可用，请在2-3分钟后重试!");
                    display.setCurrent(waitMsg);
                    waitMsg = null;
                    // running is cleared here because this return skips the reset at the end of
                    // the method.
                    running = false;
                    return;
                }

                addCard();
                if (success) {
                    break;
                }
                success = true;
                retryCount++;
            }
        } else {
            // The buffers are nulled once posted, and the next buildRequest creates new ones.
            response = midlet.postRequest(urlBuffer.toString(), paramBuffer.toString());
            urlBuffer = null;
            paramBuffer = null;

            //parse the response results
            int p;

            // For the content modes, sentMsg was prepared as a success screen. Here it is
            // rewritten as a failure when the reply is "-20001" or the status digit is non-zero,
            // and it is shown either way. The "-20001" test comes first, so no status is parsed
            // from that reply.
            if (mode == 1 || mode == 13 || mode == 16 || mode == 23 || mode == 33) {
                // A message the server did not take is not reported as sent.
                synchronized (this) {
                    midlet.connectScreen.stopTimers();
                    p = response.indexOf("[$RET]");
                    if (response.equals("-20001") || Integer.parseInt(response.substring(p + 6, p + 7)) != 0) {
                        sentMsg.clearLines();
                        sentMsg.setState(-2);
                        sentMsg.setSelection(-1);
                        sentMsg.addText(response.equals("-20001") ? "网络不可用,请稍后再试!" : "发送失败!");
                    }
                    display.setCurrent(sentMsg);
                    sentMsg = null;
                }
            }

            if (mode == 7) { //new thread created
                if (response.equals("-20001")) { //experiencing network problems
                    midlet.connectScreen.stopTimers();
                    midlet.inputForm = null;
                } else {
                    p = response.indexOf("[$RET]");
                    // Only status 0 rebuilds subMenu as a new MenuScreen2 and releases this form.
                    // A non-zero status leaves both as they were.
                    if (Integer.parseInt(response.substring(p + 6, p + 7)) == 0) {
                        midlet.subMenu = null;
                        midlet.subMenu = new MenuScreen2(midlet, "论坛", 34);
                        midlet.inputForm = null;
                    }
                }
            } else if (mode == 8) {
                if (response.equals("-20001")) { //experiencing network problems
                    midlet.inputForm = null;
                } else {
                    p = response.indexOf("[$RET]");
                    if (Integer.parseInt(response.substring(p + 6, p + 7)) == 0) {
                    }
                }
            } else if (mode == 23
                      || mode == 33) {
                // deleteGiftCard runs whatever this post returned, because it sends its own
                // separate request.
                deleteGiftCard();
            } else if (mode == 15) {
                if (response.equals("-20001")) { //experiencing network problems
                    //keep the original list
                } else {
                    p = response.indexOf("[$RET]");
                    // After a successful add the friend list is reloaded through taskScreen. A
                    // failure or the "-20001" reply leaves the current list.
                    if (Integer.parseInt(response.substring(p + 6, p + 7)) == 0) { //succeeded
                        midlet.taskScreen.loadFriends();
                    }
                }
            }
        }

        running = false;
    }

    /**
     * Start the background send thread.
     */
    public void startWorker() {
        // Each call that finds running false starts a new Thread on this same object, so every
        // worker shares the form's fields.
        if (!running) {
            new Thread(this).start();
        }
    }

}
