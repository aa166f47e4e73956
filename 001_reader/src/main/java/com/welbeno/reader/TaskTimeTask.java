/*
 * Timer task that, on each tick, calls the owning screen's onTaskTimeUp once taskSeconds is zero
 * or below, then decrements taskSeconds.
 */
package com.welbeno.reader;

import java.util.TimerTask;

class TaskTimeTask
extends TimerTask
{
	  private final TaskScreen.TaskTimerStarter starter;
	
	 TaskTimeTask (TaskScreen.TaskTimerStarter taskTimerStarter)
	  {
	    this.starter = taskTimerStarter;
	  }
	  
public void run()
{
	  if (starter.owner.taskSeconds <= 0) {
	      starter.owner.onTaskTimeUp();
	    }
	    starter.owner.taskSeconds -= 1;
}
}
