/*
 * Shows /face.png centred on a black screen and moves on to the login form either 1.5 seconds
 * after the first paint or at the first key press, whichever comes first. startLoading is
 * synchronized and guarded by started, so the hand-off runs once: it cancels the timer and starts
 * a thread whose run builds the LoginForm, stores it in the MIDlet and shows it.
 */
package com.welbeno.reader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas
  implements Runnable
{
	Display display = null;
	EnglishMIDlet midlet=null;
	int width = 0;
  int height = 0;
	Timer timer=new Timer();
	boolean started=false;
	public SplashScreen(EnglishMIDlet midlets)
	{
		midlet=midlets;
	    display = Display.getDisplay(midlet);
	    
	    
	    width = getWidth();
	    height = getHeight();
	    
		
	}
	
	protected void keyPressed(int keyCode) {
		startLoading();
		 
	 }
	protected void paint(Graphics g)
	{
		System.gc(); 
		g.setColor( 0, 0, 0);
	    g.fillRect( 0, 0, width, height );
	    
	    try {
			g.drawImage(Image.createImage("/face.png"), width/2,height/2, Graphics.HCENTER|Graphics.VCENTER);
		} catch (IOException ex) {
		}
	    // Only until startLoading has cancelled the timer, which takes no more tasks then.
	    synchronized (this) {
	    	if (!started) {
	    		timer.schedule(new TimerTask(){
	    			public void run(){
	    				startLoading();
	    			}
	    		}, 1500);
	    	}
	    }
		
	  	
	}
	final synchronized void startLoading() 
	{
        if (!started) {
            started = true;
            if (timer != null) {
                timer.cancel();
            }
            (new Thread(this)).start();
        }
    }
	
	
	public void run() 
	{
        midlet.loginScreen=new LoginForm(midlet,"帐号设置");
        display.setCurrent(midlet.loginScreen);
    }
}
