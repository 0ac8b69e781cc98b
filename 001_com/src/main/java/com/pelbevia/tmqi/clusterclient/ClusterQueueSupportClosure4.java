/*
 * Message listener that prints the JMS priority of each message it receives, and prints the stack
 * trace if reading the priority fails.
 */
package com.pelbevia.tmqi.clusterclient;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

final class ClusterQueueSupportClosure4 implements MessageListener {

	@Override
	public void onMessage(Message msg) {
		try {
			System.out.println(msg.getJMSPriority());
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
