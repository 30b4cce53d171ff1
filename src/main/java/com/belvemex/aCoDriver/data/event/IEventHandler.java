package com.belvemex.aCoDriver.data.event;

/**
 * Handlers run on the dispatcher thread and receive every event type.
 */
public interface IEventHandler {
	
	/**
	 * Do generic Event Handling
	 */
	public boolean onEvent(EventArgs eventArgs);

}
