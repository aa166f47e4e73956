/*
 * Timer task that, on each tick, calls the owning screen's onStayTimeUp once countdownSeconds is
 * zero or below, then decrements countdownSeconds by one.
 */
package com.welbeno.reader;

import java.util.TimerTask;

class CountdownTask
  extends TimerTask
{
	  private final TaskScreen.CountdownStarter starter;
	
	 CountdownTask(TaskScreen.CountdownStarter countdownStarter)
	  {
	    this.starter = countdownStarter;
	  }
	  
  public void run()
  {
	  if (starter.owner.countdownSeconds <= 0) {
	      starter.owner.onStayTimeUp();
	    }
	    starter.owner.countdownSeconds -= 1;
  }
}
