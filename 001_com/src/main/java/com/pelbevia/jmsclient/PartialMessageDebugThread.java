/*
 * Every five minutes until close() is called, logs an error for each entry of the map it was
 * given, with the entry key and the time from that packet's last-received timestamp. close() takes
 * the same monitor and notifies, so the wait ends at once.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class PartialMessageDebugThread implements Runnable {
	static Logger logger = LoggerFactory.getLogger(PartialMessageDebugThread.class);
	private boolean isClosed = false;
	private Map partialMessageMap;

	public PartialMessageDebugThread(Map partialMessageMap) {
		this.partialMessageMap = partialMessageMap;
	}

	public void run() {
		synchronized (this) {
			while (!isClosed) {
				try {
					wait(5 * 60 * 1000);
					// Rechecked after the wait because close() wakes it early; an interrupt is
					// only logged at debug level and the loop goes on.
					if (!isClosed) {
						Iterator it = partialMessageMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();
							Object msgid = entry.getKey();
							TlqRemoteReadWritePacket pkt = (TlqRemoteReadWritePacket) entry.getValue();
							logger.error("Not receive next partial message,msgid :[{}],put in time:[{}]", msgid, new Date(pkt.getPartialMessageLastRecTimestamp()));
						}
					}
				} catch (InterruptedException e) {
					logger.debug(e.getMessage(), e);
				}
			}
		}
	}

	public synchronized void close() {
		isClosed = true;
		notify();
	}

}
