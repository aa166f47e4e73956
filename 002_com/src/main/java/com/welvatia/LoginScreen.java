/*
 * Collects an account number and a six-character password, saves both to a record store, then logs
 * in on a background thread. login validates the fields, remembers the old account and writes
 * records 1 and 2. Only when both writes succeed does it show the loading screen and start run.
 * run logs out the old account if a session is active, then calls the main menu's login.
 */
package com.welvatia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class LoginScreen extends Form implements CommandListener, Runnable
{
    NbaMIDlet midlet;
    Display display;
    TextField accountField;
    TextField passwordField;
    Command backCommand;
    Command loginCommand;
    
    public LoginScreen(final NbaMIDlet midlet, final String s) {
        super(s);
        this.midlet = null;
        this.display = null;
        this.accountField = null;
        this.passwordField = null;
        this.backCommand = null;
        this.loginCommand = null;
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
        // Both fields start from the midlet's current values; the account field takes at most 15
        // digits and the password field at most 6 characters.
        this.accountField = new TextField("漫连号:", this.midlet.account, 15, TextField.NUMERIC);
        this.passwordField = new TextField("密码:", this.midlet.password, 6, TextField.PASSWORD);
        this.append(this.accountField);
        this.append(this.passwordField);
        this.loginCommand = new Command("登录", Command.OK, 1);
        this.backCommand = new Command("返回", Command.BACK, 0);
        this.addCommand(this.loginCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }
    
    @Override
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.backCommand) {
            this.midlet.loginScreen = null;
            this.display.setCurrent(this.midlet.moreList);
        }
        else if (command == this.loginCommand) {
            this.login();
        }
    }
    
    public void login() {
        final AlertScreen alertScreen = new AlertScreen(this.midlet, "wap.app.example");
        alertScreen.setTimeout(-2);
        alertScreen.setPreviousScreen(this);
        // Checks stop at the first failure: an empty account, then a password whose length is not
        // exactly 6. Each failure shows an alert leading back to this form.
        if (this.accountField.getString().length() == 0) {
            alertScreen.setDirection(1);
            alertScreen.appendText("请输入您的漫连号!");
            this.display.setCurrent(alertScreen);
        }
        else if (this.passwordField.getString().length() != 6) {
            alertScreen.setDirection(1);
            alertScreen.appendText("请输入6位数字密码!");
            this.display.setCurrent(alertScreen);
        }
        else {
            // remember the previous account so it can be logged out
            this.midlet.previousAccount = this.midlet.account;
            this.midlet.account = this.accountField.getString();
            this.midlet.password = this.passwordField.getString();
            final RecordStoreUtil recordStoreUtil = new RecordStoreUtil();
            final RecordStore openStore = recordStoreUtil.openStore("fesStore", true);
            int n;
            int n2;
            // Record 1 holds the account and record 2 the password. They are updated in place when
            // record 1 exists, otherwise both are added, relying on a new store numbering records
            // from 1.
            if (recordStoreUtil.hasRecord(openStore, 1)) {
                n = recordStoreUtil.updateRecord(openStore, 1, this.midlet.account);
                n2 = recordStoreUtil.updateRecord(openStore, 2, this.midlet.password);
            }
            else {
                n = recordStoreUtil.addRecord(openStore, this.midlet.account);
                n2 = recordStoreUtil.addRecord(openStore, this.midlet.password);
            }
            recordStoreUtil.closeStore(openStore);
            if (n != -1 && n2 != -1) {
                alertScreen.setDirection(0);
                alertScreen.appendText("保存成功!");
                alertScreen.setPreviousScreen(this.midlet.mainMenu);
                this.midlet.loadingScreen.start();
                this.display.setCurrent(this.midlet.loadingScreen);
                new Thread(this).start();
            }
            else {
                // A failed write empties the midlet's account and password instead of restoring
                // the earlier values.
                this.midlet.account = "";
                this.midlet.password = "";
                alertScreen.setDirection(1);
                alertScreen.appendText("保存失败!");
                this.display.setCurrent(alertScreen);
            }
        }
    }
    
    @Override
    public void run() {
        // The old session is logged out before mainMenu.doLogin runs, and the loading screen is
        // stopped only after both.
        this.midlet.loginScreen = null;
        if (this.midlet.loggedIn) {
            this.midlet.logout(this.midlet.previousAccount);
        }
        this.midlet.mainMenu.doLogin();
        this.midlet.loadingScreen.stop();
    }
}
