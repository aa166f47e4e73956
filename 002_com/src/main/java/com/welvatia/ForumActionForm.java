/*
 * Collects user input for one of several forum actions (sending a message, posting a new thread,
 * replying, editing the profile, recovering a password, adding a friend), posts it to the server
 * and shows the outcome in an alert. The constructor builds different widgets depending on the
 * mode it is given. commandAction reacts to the user's choice, and submitRequest turns the input
 * into a URL and a tag-prefixed parameter string stored in fields. run then posts that request on
 * a separate thread and reads the reply. Most screens it moves to are shared fields on the
 * NbaMIDlet, and the form clears the MIDlet's actionForm field when a flow ends.
 */
package com.welvatia;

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
 * One instance serves a single mode for its whole life, so every method branches on the same mode
 * value.
 */
public class ForumActionForm extends Form implements CommandListener, Runnable{
	NbaMIDlet midlet;
	Display display;
	Command confirmCommand, backCommand, viewFriendsCommand;
	TextField primaryField;
	TextField nicknameField;
	TextField spareField, spareField2;
	TextField nameField;
	ChoiceGroup genderChoice;
	TextBox contentBox;
	
	// 1/13: message, 7: new thread, 8: reply, 12: profile, 14: password recovery, 15: add friend
	private int mode;
	/**
	 * submitRequest fills these buffers and run reads them and then nulls them, so run must follow
	 * submitRequest in every mode except 12.
	 */
	StringBuffer requestUrl, requestParams;
	/**
	 * Holds the raw server reply so that each mode branch in run can test it for the -20001 value
	 * and parse its [$RET] digit.
	 */
	String response = "";
	
   public ForumActionForm(NbaMIDlet m, String title, int mode)
   {
        super(title);
        this.midlet = null;
   	    this.display = null;
     	this.confirmCommand = null;
     	this.backCommand = null;
     	this.viewFriendsCommand = null;
     	this.primaryField = null;
     	this.nicknameField = null;
     	this.spareField = null;
     	this.spareField2 = null;
     	this.nameField = null;
     	this.genderChoice = null;
     	this.contentBox = null;
     	this.mode = -1;
        this.requestUrl = null;
   	    this.requestParams = null;
   	    this.response = "";

        this.midlet = m;
        // The Display is needed so that the constructor, the commands and the worker thread can
        // switch screens.
        this.display = Display.getDisplay(midlet);
        this.mode = mode;
        // Modes 1, 7, 8 and 13 edit free text in a full-screen TextBox and never show this Form,
        // so their commands are attached to the box.
        if (this.mode == 1 || this.mode == 7 || this.mode == 8 || this.mode == 13)
	    {
			this.confirmCommand = new Command("发送", Command.OK, 1);
			this.backCommand = new Command("返回", Command.BACK, 0);
	       	// The box allows 200 characters by default, and only the new-thread mode lowers this
	       	// limit below.
	       	this.contentBox = new TextBox("内容", "", 200, TextField.ANY);
	       	switch (this.mode)
       		{
       			case 7:
       				// A new thread's text is sent as its title, which is capped at 25 characters.
       				this.contentBox.setMaxSize(25);
       				break;
       			default:
       				break;
       		}
       		this.contentBox.addCommand(confirmCommand);
    		this.contentBox.addCommand(backCommand);
    		this.contentBox.setCommandListener(this);
       		// These text modes display the box as soon as the form is constructed, whereas modes
       		// 12, 14 and 15 leave it to the caller to show the form.
       		this.display.setCurrent(this.contentBox);
       	}
       	else if(this.mode == 12)
       	{
       		this.backCommand = new Command("返回", Command.BACK, 0);
			this.confirmCommand = new Command("确定", Command.OK, 1);
       		// The nickname field starts with the MIDlet's current nickname, so saving without
       		// edits sends the same name back.
       		this.primaryField = new TextField("昵称:", this.midlet.nickname, 20, TextField.ANY);
       		String[] options = new String[]{"男", "女", "保密"};
       		this.genderChoice = new ChoiceGroup("性别:", Choice.EXCLUSIVE, options, null);
       		// The radio choice is preselected from the stored gender string: an exact match to the
       		// first or second option picks index 0 or 1, and anything else (including an empty
       		// string) falls to index 2.
       		if (this.midlet.gender.equals("男"))
       		{
       			this.genderChoice.setSelectedIndex(0, true);
       		}
       		else if (this.midlet.gender.equals("女"))
       		{
       			this.genderChoice.setSelectedIndex(1, true);
       		}
       		else
       		{
   				this.genderChoice.setSelectedIndex(2, true);
       		}
       		this.addCommand(confirmCommand);
    		this.addCommand(backCommand);
    		this.append(this.primaryField);
    		this.append(genderChoice);
    		this.setCommandListener(this);
       	}
       	else if(this.mode == 14)
       	{
       		this.confirmCommand = new Command("发送", Command.OK, 1);
       		this.backCommand = new Command("返回", Command.BACK, 0);
       		// The phone field accepts at most 11 characters, and the confirm handler requires
       		// exactly 11 after trimming.
       		this.primaryField = new TextField("手机号码:", "", 11, TextField.PHONENUMBER);
       		this.nameField = new TextField("昵称:", "", 20, TextField.ANY);
       		this.addCommand(confirmCommand);
    		this.addCommand(backCommand);
    		this.append(this.primaryField);
    		this.append(this.nameField);
    		this.setCommandListener(this);
       	}
       	else if(this.mode == 15)
       	{
       		this.backCommand = new Command("返回", Command.BACK, 0);
			this.confirmCommand = new Command("确定", Command.OK, 1);
			// This extra OK-type command has priority 2, so it ranks after the confirm command on
			// devices that order commands by priority.
			this.viewFriendsCommand = new Command("查看好友", Command.OK, 2);
       		// NUMERIC input limits the friend's number to digits, and commandAction still rejects
       		// an empty value or the user's own account.
       		this.primaryField = new TextField("对方示例号:", "", 20, TextField.NUMERIC);
       		this.addCommand(confirmCommand);
    		this.addCommand(backCommand);
    		this.addCommand(viewFriendsCommand);
    		this.append(this.primaryField);
    		this.setCommandListener(this);
       	}
    }
    public void commandAction(Command command, Displayable displayable)
    {
    	// Events are routed first by mode and then by which command fired, because the same
    	// listener serves both the TextBox and the Form.
    	if (this.mode == 1 || this.mode == 13)
    	{
    		if (command == this.confirmCommand)
        	{
        		// Whitespace-only content is ignored silently, so the user stays on the box with
        		// no alert.
        		if (this.contentBox.getString().trim().length() > 0)
        		{
        			// The loading screen is started and shown before submitRequest launches the
        			// worker thread, so it is visible while the post is in progress.
        			this.midlet.loadingScreen.start();
       				this.display.setCurrent(this.midlet.loadingScreen);
        			this.submitRequest();
        		}
        	}
        	else
        	{
        		// Any command other than confirm acts as back here, and unlike modes 7 and 8 this
        		// path does not clear midlet.actionForm.
        		this.display.setCurrent(this.midlet.noticeList);
        	}
    	}
    	else if (this.mode == 7 || this.mode == 8)
    	{
    		if (command == this.confirmCommand)
        	{
        		if (this.contentBox.getString().trim().length() > 0)
        		{
        			this.midlet.loadingScreen.start();
       				this.display.setCurrent(this.midlet.loadingScreen);
        			this.submitRequest();
        		}
        	}
        	else
        	{
        		// Leaving a thread or reply editor drops the MIDlet's reference first and then
        		// returns to the list for a new thread (mode 7) or to the content screen for a
        		// reply (mode 8).
        		this.midlet.actionForm = null;
        		if (this.mode == 7)
        		{
        			this.display.setCurrent(this.midlet.noticeList);
        		}
        		else
        		{
        			this.display.setCurrent(this.midlet.contentScreen);
        		}
        	}
    	}
    	else if (this.mode == 12)
    	{
    		if (command == this.backCommand)
        	{
        		// Returning from the profile editor goes back to the content screen and discards
        		// the form.
        		this.display.setCurrent(this.midlet.contentScreen);
        		this.midlet.actionForm = null;
        	}
        	else if (command == this.confirmCommand)
        	{
        		this.midlet.loadingScreen.start();
       			this.display.setCurrent(this.midlet.loadingScreen);
        		// The profile mode skips submitRequest because run sends it straight to
        		// updateProfile, which builds its own request.
        		new Thread(this).start();
        	}
    	}
    	else if (this.mode == 14 || this.mode == 15)
    	{
    		if (command == this.backCommand)
        	{
        		if (this.mode == 14)
        		{
        			this.display.setCurrent(this.midlet.moreList);
        		}
        		else if (this.mode == 15)
        		{
        			// Leaving add-friend discards the shared noticeList, then returns to moreList
        			// if it exists and to mainMenu otherwise.
        			this.midlet.noticeList = null;
        			if (this.midlet.moreList != null)
        			{
        				this.display.setCurrent(this.midlet.moreList);
        			}
        			else
        			{
        				this.display.setCurrent(this.midlet.mainMenu);
        			}
        		}
        		this.midlet.actionForm = null;
        	}
        	else if (command == this.confirmCommand)
        	{
        		// One alert is prepared before validation, and it is only used when a check fails.
        		// On the valid path it is dropped.
        		AlertScreen a = new AlertScreen(this.midlet, "wap.forum.example");
        		// A timeout of -2 equals Alert.FOREVER, so these validation alerts wait for the
        		// user to dismiss them.
        		a.setTimeout(-2);
        		// Checks run in order and only the first failure is reported, for example an
        		// 11-digit phone number with an empty nickname reports the nickname.
        		if (this.mode == 14 && this.primaryField.getString().trim().length() != 11)
        		{
        			a.setPreviousScreen(this);
        			a.setDirection(1);
        			a.appendText("请输入正确的手机号码!");
        			this.display.setCurrent(a);
        			a = null;
        		}
        		else if (this.mode == 14 && (this.nameField.getString().trim().length() == 0 || this.nameField.getString().trim().length() > 10))
        		{
        			// The nickname is measured after trimming, so "   " counts as 0 characters and
        			// is rejected, and 11 characters is also rejected.
        			a.setPreviousScreen(this);
        			a.setDirection(1);
        			a.appendText("昵称不能为空且不能超过10个汉字!");
        			this.display.setCurrent(a);
        			a = null;
        		}
        		else if (this.mode == 15 && (this.primaryField.getString().trim().length() == 0 || this.primaryField.getString().equals(this.midlet.account)))
        		{
        			// Entering one's own account number is rejected with the same message as an
        			// empty number.
        			a.setPreviousScreen(this);
        			a.setDirection(1);
        			a.appendText("请输入对方的示例号!");
        			this.display.setCurrent(a);
        			a = null;
        		}
        		else
        		{
        			a = null;
        			// Only after every check passes does the loading screen appear and the request
        			// get built and sent.
        			this.midlet.loadingScreen.start();
       				this.display.setCurrent(this.midlet.loadingScreen);
       				this.submitRequest();
        		}	
        	}
        	else if (command == this.viewFriendsCommand && this.mode == 15)
        	{
        		// Viewing friends stores a new mode-16 ForumScreen in noticeList behind the
        		// loading screen. No request is built here and no thread is started by this form.
        		this.midlet.loadingScreen.start();
       			this.display.setCurrent(this.midlet.loadingScreen);
        		this.midlet.noticeList = new ForumScreen(midlet, "好友列表", 16);
        	}
    	}
    }
    
    // Builds the servlet URL and parameters for the current mode, then posts them on a new thread.
    void submitRequest()
    {
    	// Parameters are concatenated as [$TAG]value pairs. For example, account 123 sending to
    	// item 45 gives "[$SFUNP_ID]123[$RFUNP_ID]45[$NOT_CONT]" followed by the escaped text.
    	if (this.mode == 1)
    	  {
    		  	this.requestUrl = new StringBuffer();
	   			this.requestParams = new StringBuffer();
    			this.requestUrl.append(this.midlet.serverUrl);
	   			this.requestUrl.append("/MoPostMessageServlet");
   				this.requestParams.append("[$SFUNP_ID]");
	   			this.requestParams.append(this.midlet.account);
   				this.requestParams.append("[$RFUNP_ID]");
	   			// In mode 1 the recipient comes from the content screen's itemNumber, while mode
	   			// 13 sends to the same servlet but takes the recipient from the notice list
	   			// selection.
	   			this.requestParams.append(this.midlet.contentScreen.itemNumber);
   				this.requestParams.append("[$NOT_CONT]");
   				this.requestParams.append(NbaMIDlet.toUnicodeEscape(this.contentBox.getString()));
    	  }
    	  else if (this.mode == 7)
    	  {
    	  	    this.requestUrl = new StringBuffer(this.midlet.serverUrl);
	   		    this.requestUrl.append("/MoNbaNewThreadServlet");
	  		    // The new-thread request sends the box text as [$THREAD_TITLE], with the group
	  		    // code fixed at 29.
	  		    this.requestParams = new StringBuffer("[$FUNP_ID]");
	   			this.requestParams.append(this.midlet.account);
	   			this.requestParams.append("[$GROUP_CD]29");
	   			this.requestParams.append("[$THREAD_TITLE]");
				this.requestParams.append(NbaMIDlet.toUnicodeEscape(this.contentBox.getString()));
    	  }
    	  else if (this.mode == 8)
    	  {
    	  		this.requestUrl = new StringBuffer(this.midlet.serverUrl);
   				this.requestUrl.append("/MoNbaReplyThreadServlet");
   				this.requestParams = new StringBuffer("[$FUNP_ID]");
                this.requestParams.append(this.midlet.account);
   				this.requestParams.append("[$GROUP_CD]07");
   				this.requestParams.append("[$THREAD_ID]");
   				// The reply targets whichever thread is currently selected in noticeList, so that
   				// list must still exist when confirm is pressed.
   				this.requestParams.append(this.midlet.noticeList.getSelectedId());
   				this.requestParams.append("[$REPLY_CONT]");
   				this.requestParams.append(NbaMIDlet.toUnicodeEscape(this.contentBox.getString()));
    	  }
    	  else if (this.mode == 13)
    	  {
    		  	this.requestUrl = new StringBuffer();
	   			this.requestParams = new StringBuffer();
    			this.requestUrl.append(this.midlet.serverUrl);
	   			this.requestUrl.append("/MoPostMessageServlet");
   				this.requestParams.append("[$SFUNP_ID]");
	   			this.requestParams.append(this.midlet.account);
   				this.requestParams.append("[$RFUNP_ID]");
	   			this.requestParams.append(this.midlet.noticeList.getSelectedId());
   				this.requestParams.append("[$NOT_CONT]");
   				this.requestParams.append(NbaMIDlet.toUnicodeEscape(this.contentBox.getString()));
    	  }
    	  else if (this.mode == 14)
    	  {
    	  	      this.requestUrl = new StringBuffer();
	   		      this.requestParams = new StringBuffer();
    			  this.requestUrl.append(this.midlet.serverUrl);
	   		      this.requestUrl.append("/MoMobileGetPwdServlet");
  			  	  this.requestParams.append("[$FUNP_MO]");
				  // The phone number is appended as typed, and only the nickname goes through
				  // toUnicodeEscape.
				  this.requestParams.append(this.primaryField.getString());
				  this.requestParams.append("[$FUNP_NM]");
				  this.requestParams.append(NbaMIDlet.toUnicodeEscape(this.nameField.getString()));
    	  }
    	  else if (this.mode == 15)
    	  {
    	  	    this.requestUrl = new StringBuffer(this.midlet.serverUrl);
	   		    this.requestUrl.append("/MoAddFriendServlet");
	  		    this.requestParams = new StringBuffer("[$FUNP_ID]");
	   			this.requestParams.append(this.midlet.account);
	   			this.requestParams.append("[$OFUNP_ID]");
				// The friend number is sent untrimmed even though validation looked at the trimmed
				// value.
				this.requestParams.append(this.primaryField.getString());
    	  }
    	  // Starting the thread last guarantees that requestUrl and requestParams are complete
    	  // before run reads them.
    	  new Thread(this).start();
    }
    
    /**
     * Posts a registration with the phone field, a fixed age code of 02 and the escaped nickname,
     * then picks an alert from the reply. It does this synchronously on the caller's thread.
     */
    void register()
    {
    	    String nickname = this.nicknameField.getString();
    	    StringBuffer url = new StringBuffer(this.midlet.serverUrl);
			url.append("/MoMobileRegisteServlet");
			StringBuffer params = new StringBuffer("[$MOBILE_NO]");
			params.append(this.primaryField.getString());
			params.append("[$AGE_CD]02");
			params.append("[$NICK]");
			params.append(NbaMIDlet.toUnicodeEscape(nickname));
			String response = this.midlet.postRequest(url.toString(), params.toString());
			nickname = null;
			params = null;
			url = null;
			this.midlet.loadingScreen.stop();
			// A reply equal to "-20001" is handled as the network-unavailable case and is never
			// parsed for [$RET].
			if (response.equals("-20001"))
    	    {
       			AlertScreen d = new AlertScreen(midlet, "wap.forum.example");
    			d.setTimeout(-2);
    			d.setPreviousScreen(this);
    			d.setDirection(-1);
    			d.appendText("网络不可用!");
    			this.display.setCurrent(d);
    			d = null;
    	    }
    	    else
    	    {
    	    	   // "[$RET]" is 6 characters long, so the single character right after it is read
    	    	   // as the result code. For example, "...[$RET]2..." gives val 2.
    	    	   int idx = response.indexOf("[$RET]");
    			   int val =  Integer.parseInt(response.substring(idx + 6, idx + 7));
    			   if (val == 0)//注册成功
    			   { 
    			   	   // On success the first parsed item carries the new account in its title and
    			   	   // the password in its sender field, and both are shown to the user.
    			   	   this.midlet.noticeItems = this.midlet.parseNotices(response.substring(response.indexOf("[$TYPE]")));
    				   MailItem item = (MailItem)this.midlet.noticeItems.elementAt(0);
    				   AlertScreen d = new AlertScreen(this.midlet, "wap.forum.example");
    				   d.setTimeout(-2);
    			       d.setPreviousScreen(this.midlet.moreList);
    			       d.setDirection(0);
    			       d.appendText("恭喜您注册成功!");
    			       d.appendText("您的帐号是:" + item.getTitle());
    			       d.appendText("密码是:" + item.getSender());
    			       d.appendText("您可以通过登录www.forum.example网站进行密码修改!");
    			       item = null;
    			       this.display.setCurrent(d);
    			       d = null;
    			   }
    			   else if (val == 2)
    			   {
    			   	   AlertScreen d = new AlertScreen(this.midlet, "wap.forum.example");
    				   d.setTimeout(-2);
    			       d.setPreviousScreen(this);
    			       d.setDirection(-1);
    			       d.appendText("对不起，您的手机号码已经注册为示例用户，不能重复申请。");
    			       this.display.setCurrent(d);
    			       d = null;
    			   }
    			   else
    			   {
    			   	   AlertScreen d = new AlertScreen(this.midlet, "wap.forum.example");
    				   d.setTimeout(-2);
    			       d.setPreviousScreen(this);
    			       d.setDirection(-1);
    			       d.appendText("对不起，注册失败！");
    			       this.display.setCurrent(d);
    			       d = null;
    			   }
    	    }
    }
    
    /**
     * Runs on the worker thread started for mode 12: it validates the nickname, posts the change
     * and updates the MIDlet's cached profile.
     */
    void updateProfile()
    {
    	    String nickname = this.primaryField.getString();
    	    // An empty nickname is checked without trimming, so a nickname of only spaces passes
    	    // this test and is sent.
    	    if (nickname.length() == 0)
    	    {
    	    	   this.midlet.loadingScreen.stop();
       			   AlertScreen d = new AlertScreen(midlet, "wap.forum.example");
    			   d.setTimeout(-2);
    			   d.setPreviousScreen(this);
    			   d.setDirection(1);
    			   d.appendText("请输入昵称!");
    			   this.display.setCurrent(d);
    			   d = null;
    	    }
    	    else
    	    {
    	    	   StringBuffer url = new StringBuffer(this.midlet.serverUrl);
				   url.append("/MoModifyDataServlet");
				   StringBuffer params = new StringBuffer("[$FUNP_ID]");
				   params.append(this.midlet.account);
				   params.append("[$FUNP_NM]");
				   params.append(NbaMIDlet.toUnicodeEscape(nickname));
				   params.append("[$SEX]");
				   // [$SEX] is the selected index (0, 1 or 2), matching the order of the options
				   // built in the constructor.
				   params.append(this.genderChoice.getSelectedIndex());
				   String response = this.midlet.postRequest(url.toString(), params.toString());
				   nickname = null;
				   params = null;
				   url = null;
				   if (response.equals("-20001"))
    	    	   {
    	    	   	   this.midlet.loadingScreen.stop();
       				   AlertScreen d = new AlertScreen(midlet, "wap.forum.example");
    				   d.setTimeout(-2);
    				   d.setPreviousScreen(this);
    				   d.setDirection(-1);
    				   d.appendText("网络不可用!");
    				   this.display.setCurrent(d);
    				   d = null;
    	    	   }
    	    	   else
    	    	   {
    	    	   	   int idx = response.indexOf("[$RET]");
    			       int val =  Integer.parseInt(response.substring(idx + 6, idx + 7));
    			       if (val == 0)//资料修改成功
    			       { 
    			   	       // On success the server echoes the saved profile, and the first item's
    			   	       // title and sender replace the cached nickname and gender.
    			   	       Vector v = this.midlet.parseNotices(response.substring(response.indexOf("[$TYPE]")));
    				       MailItem item = (MailItem)v.elementAt(0);
    				       v = null;
    				       this.midlet.nickname = item.getTitle();
    				       this.midlet.gender = item.getSender();
    				       item = null;
    				       this.midlet.contentScreen = null;
    				       // The content screen is rebuilt so that it reflects the new profile,
    				       // and it becomes the alert's previous screen.
    				       this.midlet.contentScreen = new ContentScreen(midlet, "我的资料", 7);
    				       this.midlet.loadingScreen.stop();
    				       AlertScreen d = new AlertScreen(this.midlet, "wap.forum.example");
    				       // Success alerts use AlertScreen.TIMEOUT_MS and dismiss themselves,
    				       // unlike the -2 failure alerts.
    				       d.setTimeout(AlertScreen.TIMEOUT_MS);
    			           d.setDirection(0);
    			           d.setPreviousScreen(this.midlet.contentScreen);
    			           d.appendText("资料修改成功!");
    			           this.display.setCurrent(d);
    			           d = null;
    			       }
    			       else
    			       {
    			       	   this.midlet.loadingScreen.stop();
       				       AlertScreen d = new AlertScreen(midlet, "wap.forum.example");
    				       d.setTimeout(-2);
    				       d.setPreviousScreen(this);
    				       d.setDirection(-1);
    				       d.appendText("注意：修改资料失败！");
    				       this.display.setCurrent(d);
    				       d = null;
    			       }
    	    	   }
    	    }
    }
    
    /**
     * Worker entry point. Mode 12 delegates to updateProfile, and every other mode expects
     * submitRequest to have filled requestUrl and requestParams.
     */
    public void run()
	{
			  if (this.mode == 12)
			  {
				  	this.updateProfile();
			  }
			  else
			  {
			  	// The blocking post happens here, off the thread that delivered commandAction, and
			  	// the buffers are released right after it.
			  	this.response = this.midlet.postRequest(this.requestUrl.toString(), this.requestParams.toString());
			  	this.requestUrl = null;
			  	this.requestParams = null;
			  	if (this.mode == 7)
			  	{
			  		AlertScreen a = new AlertScreen(this.midlet, "示例论坛");
       				a.setPreviousScreen(this.midlet.noticeList);
       				// Every outcome of a new-thread post clears midlet.actionForm, so this form is
       				// not reused after one attempt.
       				if (this.response.equals("-20001"))
       				{
       					this.midlet.loadingScreen.stop();
       					a.setTimeout(-2);
       					a.setDirection(-1);
       					a.appendText("网络不可用!");
       					this.display.setCurrent(a);
       					a = null;
       					this.midlet.actionForm = null;
       				}
       				else
       				{
       			  		int idx = this.response.indexOf("[$RET]");
        		    	int val =  Integer.parseInt(this.response.substring(idx + 6, idx + 7));
        		    	if (val == 0)
        		    	{
        		    		a = null;
        		    		this.midlet.noticeList = null;
        		    		// On success the forum list is replaced by a fresh mode-14
        		    		// ForumScreen, and unlike the failure paths the loading screen is not
        		    		// stopped here.
        		    		this.midlet.noticeList = new ForumScreen(midlet, "论坛", 14);
        		    		this.midlet.actionForm = null;
        		    	}
        		    	else
        		    	{
        		    		this.midlet.loadingScreen.stop();
        		    		a.setTimeout(-2);
       						a.setDirection(-1);
       						a.appendText("创建新帖失败!");
       						this.display.setCurrent(a);
       						a = null;
       						this.midlet.actionForm = null;
        		    	}
       				}
			  	}
			  	else if (this.mode == 8)
			  	{
			  		AlertScreen a = new AlertScreen(this.midlet, "示例论坛");
       				a.setTimeout(-2);
       				a.setDirection(-1);
       				// The reply alert is configured as a failure alert in advance, because it is
       				// only displayed when the post fails.
       				a.setPreviousScreen(this.midlet.contentScreen);
       				if (this.response.equals("-20001"))
       				{
       					this.midlet.loadingScreen.stop();
       					a.appendText("网络不可用!");
       					this.display.setCurrent(a);
       					a = null;
       					this.midlet.actionForm = null;
       				}
       				else
       				{
       			  		int idx = this.response.indexOf("[$RET]");
        		    	int val =  Integer.parseInt(this.response.substring(idx + 6, idx + 7));
        		    	if (val == 0)
        		    	{
        		    		a = null;
        		    		// A successful reply rebuilds the content screen as mode 10 and shows
        		    		// no alert from this method.
        		    		this.midlet.contentScreen = new ContentScreen(this.midlet, "示例论坛", 10);
        		    		this.midlet.actionForm = null;
        		    	}
        		    	else
        		    	{
        		    		this.midlet.loadingScreen.stop();
        		    		a.appendText("注意：跟帖失败!");
        		        	this.display.setCurrent(a);
        		        	a = null;
        		        	this.midlet.actionForm = null;
        		    	}
       				}
			  	}
			  	else if (this.mode == 1 || this.mode == 13)
			  	{
			  		// Message sending stops the loading screen for every outcome and then shows a
			  		// single alert whose settings depend on the result.
			  		this.midlet.loadingScreen.stop();
			  		AlertScreen a = new AlertScreen(this.midlet, "wap.forum.example");
			  		if (this.response.equals("-20001"))
			  		{
			  			a.setTimeout(-2);
			  			a.setDirection(-1);
			  			// Network and send failures return to the text box with its text still in
			  			// it, so the user can retry.
			  			a.setPreviousScreen(this.contentBox);
			  			a.appendText("网络不可用!");
			  		}
			  		else
			  		{
			  			int idx = this.response.indexOf("[$RET]");
			  			int val =  Integer.parseInt(this.response.substring(idx + 6, idx + 7));
			  			if (val == 0)
			  			{
			  				a.setTimeout(AlertScreen.TIMEOUT_MS);
			  				a.setDirection(0);
			  				// A successful send goes back to the notice list with an alert that
			  				// dismisses itself.
			  				a.setPreviousScreen(this.midlet.noticeList);
			  				a.appendText("发送成功!");
			  			}
			  			else
			  			{
			  				a.setTimeout(-2);
			  				a.setDirection(-1);
			  				a.setPreviousScreen(this.contentBox);
			  				a.appendText("发送失败!");
			  			}
			  		}
			  		this.display.setCurrent(a);
			  		a = null;
			  	}
			  	else if (this.mode == 14)
			  	{
			  		this.midlet.loadingScreen.stop();
			  		if (this.response.equals("-20001"))
       				{
			  			AlertScreen a = new AlertScreen(this.midlet, "取回密码");
       					a.setPreviousScreen(this.midlet.moreList);
       					a.setTimeout(-2);
        		    	a.setDirection(-1);
						a.appendText("网络不可用!");
						this.display.setCurrent(a);
						a = null;
       				}
			  		else
			  		{
			  			int idx = this.response.indexOf("[$RET]");
        		    	int val =  Integer.parseInt(this.response.substring(idx + 6, idx + 7));
        		    	if (val == 0)
        		    	{
        		    		// Password recovery reuses the registration reply layout: the first
        		    		// item's title is the account and its sender is the password.
        		    		this.midlet.noticeItems = this.midlet.parseNotices(this.response.substring(this.response.indexOf("[$TYPE]")));
            				MailItem item = (MailItem)this.midlet.noticeItems.elementAt(0);
            				AlertScreen a = new AlertScreen(this.midlet, "取回密码");
        		    		a.setPreviousScreen(this.midlet.moreList);
        		    		a.setTimeout(-2);
        		    		a.setDirection(0);
        		    		a.appendText("您的帐号是:" + item.getTitle());
        		    		a.appendText("密码是:" + item.getSender());
        		    		this.display.setCurrent(a);
        		    		a = null;
        		    		item = null;
        		    	}
        		    	else
        		    	{
        		    		AlertScreen a = new AlertScreen(this.midlet, "取回密码");
        		    		a.setPreviousScreen(this.midlet.moreList);
        		    		a.setTimeout(-2);
        		    		a.setDirection(-1);
        		    		a.appendText("取回密码失败!");
        		    		this.display.setCurrent(a);
        		    		a = null;
        		    	}
			  		}
			  		// The MIDlet's action form is cleared after every recovery outcome, and each
			  		// alert returns to moreList.
			  		this.midlet.actionForm = null;
			  	}
			  	else if (this.mode == 15)
			  	{
			  		this.midlet.loadingScreen.stop();
			  		AlertScreen a = new AlertScreen(this.midlet, "示例交友");
					// Add-friend alerts return to this form so the user can try another number.
					a.setPreviousScreen(this);
			  		if (this.response.equals("-20001"))
			  		{
			  			a.setTimeout(-2);
        		    	a.setDirection(-1);
						a.appendText("网络不可用!");
			  		}
       				else
       				{
       			  		int idx = this.response.indexOf("[$RET]");
        		    	int val =  Integer.parseInt(this.response.substring(idx + 6, idx + 7));
        		    	if (val == 0)
        		    	{
        		    	   // Codes 0 to 3 each set their own message, and only code 0 uses the
        		    	   // self-dismissing timeout.
        		    	   a.setTimeout(AlertScreen.TIMEOUT_MS);
        		       	   a.setDirection(0);
        		    	   a.appendText("已成功添加该好友！");
        		    	}
        		    	else if (val == 1)
        		    	{
        		    		a.setTimeout(-2);
        		    		a.setDirection(-1);
        		    		a.appendText("您输入的示例号并不存在!");
        		    	}
        		    	else if (val == 2)
        		    	{
        		    		a.setTimeout(-2);
        		    		a.setDirection(-1);
        		    		a.appendText("您的交友请求被对方拒绝!");
        		    	}
        		    	else if (val == 3)
        		    	{
        		    		a.setTimeout(-2);
        		    		a.setDirection(-1);
        		    		a.appendText("注意，添加好友失败!");
        		    	}
       				}
			  		// The alert is shown once after the branches, with whatever text and timeout
			  		// they set.
			  		this.display.setCurrent(a);
       				a = null;
			  	}
			  } 
	}

}
