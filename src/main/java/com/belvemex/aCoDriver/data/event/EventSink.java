/*
 * Queues events from any thread and delivers them, on one background dispatcher thread, to every
 * registered handler in registration order. Events can be queued before UnLock, but none are
 * delivered until UnLock sets the unlocked flag and starts the thread. stop clears that flag, so a
 * later start does nothing until UnLock runs again. shutdown also drops all handlers and pending
 * events.
 */
package com.belvemex.aCoDriver.data.event;

import com.belvemex.aCoDriver.data.IService;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Event Sink Service
 * Handler for Event Dispatching and Handling
 *
 */
public class EventSink implements IService {	

	private static final String EVENT_DISPATCHER_THREAD_NAME = "EventDispatcher";
	
	private final String TAG = getClass().getSimpleName();
	
	private Thread eventDispatcherThread;
	private CopyOnWriteArrayList<IEventHandler> eventHandlers;
	private LinkedBlockingQueue<EventArgs> eventQueue;
	private boolean unlocked = false;

	public EventSink() {
		eventHandlers = new CopyOnWriteArrayList<IEventHandler>();
		eventQueue = new LinkedBlockingQueue<EventArgs>();
	}
	
	@Override
	public void start() {
		if (unlocked) {
			eventDispatcherThread = new Thread(new EventDispatcher(), EVENT_DISPATCHER_THREAD_NAME);
			eventDispatcherThread.start();
		}
	}

	@Override
	public void stop() {
		if (eventDispatcherThread != null)
			eventDispatcherThread.interrupt();
		
		// Setting this field to null also ends the loop after its current event, because the loop
		// compares the field with its own thread.
		eventDispatcherThread = null;
		unlocked = false;
	}

	@Override
	public void shutdown() {
		stop();
		eventHandlers.clear();
		eventQueue.clear();
	}
	
	public void dispatchEvent(EventArgs eventArgs) {
		eventQueue.add(eventArgs);
	}
	
	public void registerEventHandler(IEventHandler eventHandler) {
		// Duplicates are skipped, so a handler gets each event only once.
		if (!eventHandlers.contains(eventHandler))
			eventHandlers.add(eventHandler);
	}
	
	public void unRegisterEventHandler(IEventHandler eventHandler) {
		if (eventHandlers.contains(eventHandler))
			eventHandlers.remove(eventHandler);
	}

	private class EventDispatcher implements Runnable {
		
		@Override
		public void run() {
			while (eventDispatcherThread == Thread.currentThread()) {
				try {
					// take blocks until an event arrives. The interrupt sent by stop throws here
					// and breaks the loop.
					EventArgs eventArgs = eventQueue.take();
					
					synchronized (eventHandlers) {	
						for (IEventHandler eventHandler : eventHandlers) {
							eventHandler.onEvent(eventArgs);
						}
					}
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Unlock the Eventsink and start dispatching
	 */
	public void UnLock() {
		if (!unlocked) {
			unlocked = true;
			start();
		}
	}

}
