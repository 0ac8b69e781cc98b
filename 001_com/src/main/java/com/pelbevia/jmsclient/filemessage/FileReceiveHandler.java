/*
 * Receives the content of one incoming file message into a file under receiver.recvDir, keeping a
 * record file so the transfer can restart at a known piece. handle opens the target, truncates it
 * to the resume offset and asks the broker for pieces from startPiece. Each receiveFileContent
 * call appends one FileContent, stores the piece number and updates a progress snapshot attached
 * to the consumer. When the write position reaches endPos, the file is closed and a type-7 message
 * naming the file's path is dispatched through the read channel.
 */
package com.pelbevia.jmsclient.filemessage;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.jmsclient.TlqRemoteReadMessageChannel;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.ConsumeFileInfoRequest;
import com.pelbevia.remote.protocol.command.FileContent;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.tmqi.jmsclient.MessageConsumerImpl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Observable;

import javax.jms.JMSException;

public class FileReceiveHandler extends Observable{
	static Logger logger = LoggerFactory.getLogger(FileReceiveHandler.class);
	private RandomAccessFile file;
	private RandomAccessFile recordFile;
	/**
	 * startPos is the next write offset, advanced by each piece's length. endPos is the expected
	 * final length and also the progress maximum.
	 */
	private long startPos;
	private long endPos;
	private FileMessageReceiver receiver;
	private int startPiece;
	// recordFile num
	private int recordPos = 1;
	private File recFile;
	private int filePos = 0;

	private FileInfo fileInfo;

	private TlqRemoteReadMessageChannel readChannel = null;

	private FileMessageStatusImpl snapshotImpl = null;

	public FileReceiveHandler(FileInfo fileInfo, FileMessageReceiver receiver,
			File file, long start, long end, int recvPiece,
			TlqRemoteReadMessageChannel readChannel) {
		this.receiver = receiver;
		startPos = start;
		endPos = end;
		recFile = file;

		this.fileInfo = fileInfo;
		this.readChannel = readChannel;
		startPiece = recvPiece;

		// Progress is startPos/endPos; for example, 512 of 2048 bytes reads as 25 percent.
		snapshotImpl = new FileMessageStatusImpl(endPos, this.fileInfo
				.getMessageId());

		MessageConsumerImpl consumer = (MessageConsumerImpl) this.receiver.connection.interestTable
				.getConsumer(new Long(this.fileInfo.getTargetConsumerId()
						.getValue()));
		consumer.setFileProgressSnapshot(snapshotImpl);
	}

	protected void init() throws Exception {
		String filename = fileInfo.getFileName();
		File baseDir = new File(this.receiver.recvDir + File.separator);
		File target = new File(this.receiver.recvDir + File.separator
				+ filename);
		// A name such as ../x resolves outside recvDir and is rejected; handle turns the
		// IOException into receiver.hasError.
		if (!isInsideDir(baseDir, target)) {
			throw new IOException("Invalid file name: " + filename);
		}
		file = new RandomAccessFile(this.receiver.recvDir + File.separator
				+ filename, "rw");
		// Drops any bytes past the resume point; with startPos 0 the file is emptied.
		file.setLength(startPos);
		recordFile = new RandomAccessFile(recFile, "rw");
	}

	private static boolean isInsideDir(File baseDir, File target)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops /recv from accepting /recv2/x as inside.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	public void handle(DataOutputStream os, OpenWireFormat format,
			TlqRemoteProtocolHandler handler) {
		try {
			this.init();
			this.sendFileReqeust(os, format, handler);
		} catch (Exception e) {
			logger.debug("receive file content error :{}", e);
			this.receiver.hasError = true;
		}
	}

	public boolean receiveFileContent(FileContent content) throws IOException {
		boolean finished = false;
		// Each piece is written at startPos, so pieces must arrive in order.
		file.seek(startPos);

		long point = file.getFilePointer();
		logger.trace("recv a fileContent :point :{},length:{},pieces :{}",
				new Object[] { new Long(point),
						new Integer(content.getFileContent().length),
						new Integer(content.getPiece()) });
		file.write(content.getFileContent());

		filePos++;
		startPos += content.getFileContent().length;
		recordFile(content, filePos);

		snapshotImpl.updatePercentage(startPos);
		// Completion is detected only when the pointer equals endPos exactly.
		if (new Long(file.getFilePointer()).longValue() == endPos) {
			startPos = 0;
			file.close();

			finished = true;
			afterReceive();
		}

		return finished;
	}

	private void recordFile(FileContent content, int pos) throws IOException {

		// The piece number is written at receiver.fileNameLength each time, overwriting the last
		// one, so the record holds only the newest piece.
		if (pos % recordPos == 0) {
			recordFile.seek(this.receiver.fileNameLength);
			recordFile.write(TlqKnlMessagePropertiesUtil.parseInt(content
					.getPiece()));
			logger.trace("record picece to threadNum :file :pos :{},{}",
					new Object[] { new Integer(pos), new Integer(content.getPiece()) });
		}
	}

	private void sendFileReqeust(DataOutputStream os, OpenWireFormat format,
			TlqRemoteProtocolHandler handler) throws IOException, JMSException {
		ConsumeFileInfoRequest request = new ConsumeFileInfoRequest();
		request.setSeqId(this.receiver.fileinfo.getSeqId());
		request.setConsumerId(this.receiver.fileinfo.getTargetConsumerId());
		request.setStartIndex(startPiece);

		// The request is sent without waiting for an ack; content then arrives through
		// receiveFileContent.
		handler.sendCommandNoAck(request);
	}

	public void afterReceive() throws IOException {
		// Skipped after an error or once the connection closed, which leaves the record file for a
		// later restart.
		if ((!this.receiver.hasError) && (!this.receiver.connection.isClosed)) {
			TlqRemoteReadWritePacket pkt = createFileMessage(this.fileInfo,
					this.receiver);
			try {
				this.readChannel.dispatchFileMessage(pkt);
			} catch (JMSException e) {
				e.printStackTrace();
			} finally {
				// The record is closed and deleted even if dispatch throws.
				this.recordFile.close();
				this.recFile.delete();
			}
		}
	}

	/**
	 * With no receiver, the content is fileInfo's name as given; otherwise it is recvDir plus a
	 * separator plus the name, encoded in UTF-8.
	 */
	public static TlqRemoteReadWritePacket createFileMessage(
			FileInfo fileInfo, FileMessageReceiver receiver) {
		TlqRemoteReadWritePacket tlqPkt = (TlqRemoteReadWritePacket) InjectorUtil.createReadWritePacket(InjectorUtil.PROTOCOL_TYPE_TLQ_REMOTE);
		tlqPkt.setPacketType(7);
		tlqPkt.setMessageID(fileInfo.getMessageId().toString());

		Message msg = new Message();
		msg.setMessageType(7);
		msg.setMessageId(fileInfo.getMessageId());
		msg.setTargetConsumerId(fileInfo.getTargetConsumerId());
		msg.setDestination(fileInfo.getDestination());
		msg.setRecievedByDFBridge(fileInfo.isRenamed());
		msg.setMarshalledProperties(fileInfo.getMarshalledProperties());
		msg.setPropSize(fileInfo.getPropSize());
		msg.setPropNum(fileInfo.getPropNum());
		msg.setUsrContext(fileInfo.getUsrContext());
		msg.setSeqId(fileInfo.getSeqId());
		msg.setPriority(fileInfo.getPriority());
		msg.setPersistent(fileInfo.getPersistent());
		try {
			String content = null;
			if (receiver == null)
				content = fileInfo.getFileName();
			else {
				content = receiver.recvDir + File.separator
						+ fileInfo.getFileName();
			}
			msg.setContent(content.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		tlqPkt.setCommand(msg);
		return tlqPkt;
	}
}
