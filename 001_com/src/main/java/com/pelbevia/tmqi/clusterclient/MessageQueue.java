/*
 * SessionQueue subclass whose two dequeueWait overrides add only synchronization on this instance
 * before calling the superclass.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.tmqi.jmsclient.SessionQueue;

public class MessageQueue extends SessionQueue {

	@Override
	protected synchronized Object dequeueWait() {
		return super.dequeueWait();
	}

	@Override
	protected synchronized Object dequeueWait(long timeout) {
		return super.dequeueWait(timeout);
	}

	
}
