/*
 * Holds one record parsed from a server reply as eleven strings, each null until a setter fills it
 * and read back through plain getters. MenuCanvas reads flag to decide whether stored mail is
 * unread. After login it also reuses the first returned record's fields as profile and session
 * values on the midlet.
 */
package com.welvatia;

// 服务器返回的一条记录
public class MailItem {
	
    String code=null; 
	String title = null; 
	String sender = null;
	String content = null;
	String time = null;
	String state = null;
	String type = null;
	String link = null;
	/**
	 * MenuCanvas counts an item as unread when this is "0" or empty.
	 */
	String flag = null;
	String body = null;
	
	String subject = null;
    
	public String getTitle() {
		return title;
	}

	public String getSender(){
		return sender;
	} 
	public String getContent(){
		return content;
	}

	public String getTime(){
		return time;
	}

	public String getState(){
		return state;
	}

	public String getType(){
		return type;
	}
    
	public String getLink(){
		return link;
	}

	public String getFlag(){
		return flag;
	}

	public String getBody(){
		return body;
	}

	public String getSubject(){	
		return subject;
	}
	
	public String getCode(){		
		return code;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public void setContent(String content){
		this.content=content;
		
	}

	public void setTime(String time){
		this.time=time;
	} 

	public void setState(String state){
		this.state=state;
	} 

	public void setType(String type){
		this.type=type;
	} 
	public void setLink(String link){
		this.link=link;
	}

	public void setFlag(String flag){
		this.flag=flag;
	}

	public void setBody(String body){
		this.body=body;
	}

	public void setSubject(String subject){
		this.subject=subject;
	}
	public void setCode(String code){
		this.code=code;
	}
	
}
