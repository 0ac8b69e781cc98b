/*
 * Sends a message in partial packets through a new PartialMessageMarshaller, sized from two
 * connection properties. When an ack is wanted, it waits for the reply and sends again while none
 * arrives. A reply with status 0 ends the send; any other status is raised as a JMSException that
 * carries the reason.
 */
package com.pelbevia.jmsclient;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataResponse;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.command.PartialMessageAck;
import com.pelbevia.tmqi.io.ReadWritePacket;
import com.pelbevia.tmqi.jmsclient.AckQueue;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ExceptionHandler;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;

import java.io.DataOutputStream;

import javax.jms.JMSException;

public class PartialMessageSender {

	static Logger logger = LoggerFactory.getLogger(PartialMessageSender.class);
	final int ERRORTIMES = 10;
	private int pktSize;

	private int msgInfoSize;

	public PartialMessageSender(ConnectionImpl connection) {
		// Integer.parseInt throws NumberFormatException if either property is absent or is not a
		// number.
		pktSize = Integer.parseInt(connection.getTrimmedProperty("tmqiPartialMessageSize"));
		msgInfoSize = Integer.parseInt(connection.getTrimmedProperty("tmqiTlqMessageInfoSize"));
	}

	public ReadWritePacket sendWithPartialReply(Message msg, DataOutputStream os, OpenWireFormat format, TlqRemoteProtocolHandler handler, boolean needAck, MessageProducerImpl producer)
	        throws JMSException {
		PartialMessageMarshaller marshall = new PartialMessageMarshaller(pktSize, msgInfoSize);
		TlqRemoteReadWritePacket ack = null;
		boolean sendFlag = true;
		int sendTimes = 0;
		String reason = null;
		// 最多重发 ERRORTIMES 次
		while (!(sendTimes > ERRORTIMES)) {
			if (ack != null) {
				DataResponse response = (DataResponse) ack.getCommand();
				PartialMessageAck res = (PartialMessageAck) response.getData();
				reason = res.getReason();
				logger.trace(
				        new StringBuilder().append("got message response ,CommandId:[").append(response.getCommandId()).append("] MsgSeq:[").append(res.getMsgSeq()).append("] StatusCode:[")
				                .append(res.getStatusCode()).append("]").append("Reason:[").append(reason).append("] id : ").append(msg.getMessageId().getValue()).toString());
				switch (res.getStatusCode()) {
				case 0:
					sendFlag = false;
					break;
				default:
					sendFlag = false;
					ExceptionHandler.throwJMSException(new com.pelbevia.jms.JMSException("StatusCode:[" + res.getStatusCode() + "]  " + reason));
					break;
				}
			}
			// Each pass sends once and counts it; if waitForAck leaves ack null, the loop sends
			// again, and after the tenth such send this check throws, so at most ERRORTIMES = 10
			// sends happen.
			if (sendTimes == ERRORTIMES && sendFlag)
				throw new com.pelbevia.jms.JMSException("fail send Message after resend " + sendTimes + " times" + (reason == null ? "" : "," + reason));
			if (!sendFlag)
				break;
			// Each attempt gets a new ack ID and a one-slot AckQueue; the finally block removes
			// that ID from the error map and the ack table whatever the outcome.
			Long ackId = handler.getNextAckID();
			AckQueue tmpQ = null;
			if (needAck) {
				tmpQ = new AckQueue(true, 1);
			}
			try {
				// The marshaller resets its offsets on every call, so one instance serves every
				// resend.
				marshall.sendWithPartial(msg, os, format, handler, needAck, tmpQ, ackId, producer);
				sendTimes++;
				// Without needAck a single send ends the loop and null is returned.
				if (!needAck)
					break;

				ack = TlqRemoteProtocolHandler.waitForAck(handler, ackId, tmpQ);
			} catch (JMSException e) {
				throw e;
			} finally {
				handler.partialMessageErrorAckMap.remove(ackId);
				if (needAck)
					handler.connection.removeFromAckQTable(ackId);
			}
		}
		return ack;
	}

	public void sendWithPartialNoReply(Message msg, DataOutputStream os, OpenWireFormat format, TlqRemoteProtocolHandler handler) throws JMSException {
	}
}
