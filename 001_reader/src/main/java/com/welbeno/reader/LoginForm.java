/*
 * Login form that collects the account number, a six-digit password and one of four connection
 * modes, and remembers the mode in the MIDlet. A valid submit copies the values into the MIDlet,
 * saves them as records 1 to 3 of the "fesStore" record store, shows the connect screen and starts
 * a thread. That thread picks the server URL from the mode and hands this form to the task
 * screen's login.
 */
package com.welbeno.reader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class LoginForm extends Form implements CommandListener, Runnable{
    EnglishMIDlet game;
    Display display;

    TextField phoneTextField;
    TextField passwordTextField;
    ChoiceGroup choiceGroup;

    Command cancelCommand;
    Command connectCommand;
    Command registerCommand;

    public LoginForm(EnglishMIDlet game, String label){
        super(label);
        this.game = game;
        this.display = Display.getDisplay(this.game);
        // The field allows 15 characters in phone-number input mode, prefilled with the stored
        // user name.
        this.phoneTextField = new TextField("云趣号:",this.game.userName,15,TextField.PHONENUMBER);
        // The field allows at most six characters; login() rejects any other length.
        this.passwordTextField = new TextField("密码:",this.game.userPassword,6,TextField.PASSWORD);
        this.choiceGroup = new ChoiceGroup("联网方式:",ChoiceGroup.EXCLUSIVE,new String[] { "动感地带1","动感地带2","全球通","联通CDMA"},null);

        // Modes 0, 1 and 2 select the matching option; any other value selects the last option,
        // index 3.
        if(this.game.serverMode == 0){
            this.choiceGroup.setSelectedIndex(0,true);
        } else if(this.game.serverMode == 1){
            this.choiceGroup.setSelectedIndex(1,true);
        } else if(this.game.serverMode == 2){
            this.choiceGroup.setSelectedIndex(2,true);
        } else {
            this.choiceGroup.setSelectedIndex(3,true);
        }
        this.append(this.phoneTextField);
        this.append(this.passwordTextField);
        this.append(this.choiceGroup);
        this.connectCommand = new Command("登录",Command.HELP,1);
        this.registerCommand = new Command("注册",Command.HELP,2);
        this.cancelCommand = new Command("关闭",Command.CANCEL,1);
        this.addCommand(this.connectCommand);
        this.addCommand(this.cancelCommand);
        this.addCommand(this.registerCommand);
        this.setCommandListener(this);
    }

    /**
     * Cancel closes the MIDlet, connect validates and logs in, and register opens the InputForm of
     * kind 11.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.cancelCommand) {
            this.game.loginScreen = null;
            this.game.destroyApp(false);
        } else if(command == this.connectCommand){
            this.login();
        } else if(command == registerCommand){
        	game.registerForm = new InputForm(game, "注册", 11);
            display.setCurrent(game.registerForm);
        }
    }
    
    /**
     * Both validation failures show a dialog that returns to this form. The previous user name is
     * kept in lastUserName before the new one replaces it.
     */
    public void login(){
        MenuScreen screen = new MenuScreen(this.game,"wap.reader.example");
        screen.setState(-2);
        screen.setPreviousScreen(this);
        if(this.phoneTextField.getString().length() == 0){
            screen.setSelection(1);
            screen.addText("请输入您的云趣号!");
            this.display.setCurrent(screen);
            screen = null;
        } else if(this.passwordTextField.getString().length() != 6){
            screen.setSelection(1);
            screen.addText("请输入6位数字密码!");
            this.display.setCurrent(screen);
            screen = null;
        } else {
            this.game.lastUserName = this.game.userName;
            this.game.userName = this.phoneTextField.getString();
            this.game.userPassword = this.passwordTextField.getString();
            this.game.serverMode = this.choiceGroup.getSelectedIndex();
            this.saveAccount();
            this.game.connectScreen.startLoading();
            this.display.setCurrent(this.game.connectScreen);
            new Thread(this).start();
        }
        screen = null;
    }

    /**
     * Relies on a new store numbering its first three records 1, 2 and 3, so the add branch fills
     * the same ids the set branch overwrites.
     */
    public void saveAccount(){
        RecordStoreHelper recordStoreLoginForm = new RecordStoreHelper();
        RecordStore recordStore = recordStoreLoginForm.openStore("fesStore", true);
        // records 1-3 hold user name, password and connection mode
        if (recordStoreLoginForm.hasRecord(recordStore, 1)) {
            recordStoreLoginForm.setRecord(recordStore, 1, this.game.userName);
            recordStoreLoginForm.setRecord(recordStore, 2, this.game.userPassword);
            recordStoreLoginForm.setRecord(recordStore, 3, String.valueOf(this.game.serverMode));
        } else {
            recordStoreLoginForm.addRecord(recordStore, this.game.userName);
            recordStoreLoginForm.addRecord(recordStore, this.game.userPassword);
            recordStoreLoginForm.addRecord(recordStore, String.valueOf(this.game.serverMode));
        }
        recordStoreLoginForm.closeStore(recordStore);
    }


    /**
     * Modes 0, 2 and 3 use defaultServerUrl and mode 1 uses fallbackServerUrl. The URL is set
     * before taskScreen.login so later requests go to the chosen server.
     */
    public void run(){
        if(this.game.serverMode == 0 || this.game.serverMode == 2 || this.game.serverMode == 3){
            this.game.serverUrl = this.game.defaultServerUrl;
        } else {
            this.game.serverUrl = this.game.fallbackServerUrl;
        }
        this.game.taskScreen.login(this);
    }
}
