package com.quavofen.ndconnect;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Handler that can hold messages back while paused. Subclasses choose in shouldQueue() which
 * paused messages are kept, and they handle delivered ones in processMessage().
 */
public abstract class DeferredMessageHandler extends Handler {
	
	// List of pending messages
	final Vector<Message> mPendingMessages = new Vector<Message>();
	
	// Set while message processing is paused
	private boolean mPaused;
	
	/**
	 * Resumes message processing and flushes all pending messages.
	 */
	public final void flushPending() {
		// Cleared first so that re-sent messages reach processMessage() when they come back
		// through handleMessage() and are not queued again.
		mPaused = false;
		while (mPendingMessages.size() > 0) {
			Message m = mPendingMessages.elementAt(0);
			mPendingMessages.removeElementAt(0);
			this.sendMessage(m);
		}
	}
	
	/**
	 * Pauses message processing. Messages accepted by shouldQueue() are kept
	 * until flushPending() is called.
	 */
	public final void pause() {
		mPaused = true;
	}
		
	@Override
	public final void handleMessage(Message msg) {
		if (mPaused) {
			// While paused, keep a copy of every message the subclass wants to queue
			if (shouldQueue(msg)) {
				// A copy is kept because the Looper recycles msg after handleMessage() returns.
				Message toPend = new Message();
				toPend.copyFrom(msg);
				mPendingMessages.add(toPend);
			}
		} else {
			processMessage(msg);
		}
	}
	
	/**
	 * Decides whether a message that arrives while paused is kept for later delivery.
	 * 
	 * @param m - the message to be queued
	 * @return true to queue the message, false to drop it
	 */
	protected abstract boolean shouldQueue(Message m);
	
	/*
	 * Subclasses must override this method to handle messages.
	 */
 	abstract protected void processMessage(Message msg);
}
