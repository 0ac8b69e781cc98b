/*
 * Starts receiving a file announced by a FileInfo. Local files are dispatched straight to the read
 * channel. Otherwise receive resolves the receive directory, drops names that resolve outside it,
 * and checks a per-message .rec record file to decide whether to resume. The record file holds a
 * 4-byte name length, the UTF-8 target path and then a 4-byte count of received pieces. From that
 * count the remaining byte range is derived and given to a new FileReceiveHandler.
 */
package com.pelbevia.jmsclient.filemessage;

import com.pelbevia.jms.protocol.TlqRemoteProtocolHandler;
import com.pelbevia.jms.protocol.TlqRemoteReadWritePacket;
import com.pelbevia.jmsclient.TlqRemoteReadMessageChannel;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.protocol.util.TlqKnlMessagePropertiesUtil;
import com.pelbevia.remote.protocol.command.FileInfo;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.ProtocolHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;

public class FileMessageReceiver {
    static Logger logger = LoggerFactory.getLogger(FileReceiveHandler.class);
    
	protected FileInfo fileinfo;
	protected ConnectionImpl connection;
	private TlqRemoteReadMessageChannel readChannel;
	protected boolean hasError;
	protected String recvDir = "";
	/**
	 * Offset of the piece count in the record file: 4 plus the path's byte length, e.g. 24 for a
	 * 20-byte path.
	 */
	protected int fileNameLength = 0;
	protected FileReceiveHandler fileHandler =null;
	
	/**
	 * Piece count read when resuming past piece 0; otherwise it stays 0.
	 */
	private int remainPiece = 0;
	public int getRemainPiece(){
		return remainPiece;
	}
	
	public FileMessageReceiver(FileInfo info,ConnectionImpl connection,TlqRemoteReadMessageChannel tlqRemoteReadMessageChannel) {
		this.fileinfo = info;
		this.readChannel = tlqRemoteReadMessageChannel;
		this.connection = connection;		
		
		// A missing value, the text "null" or an empty value falls back to the default directory.
		String temp = connection.getTrimmedProperty("tmqiFileRcvDir");
        if ((temp == null) || (temp.equals("null")) || temp.equals("")){
        	recvDir = TlqRemoteProtocolHandler.RECV_FILE_DIR;
        	
        }
        else
        	recvDir = temp;		
	}
	
	public FileReceiveHandler getFileReceiveHandler() {
		return fileHandler;
	}

	public void receive(ProtocolHandler h) {		
		TlqRemoteProtocolHandler handler = (TlqRemoteProtocolHandler) h;
		
		if(handler.isLocalFile == true)
		{
			//这里处理文件类型时的本地点对点情况
			TlqRemoteReadWritePacket pkt = FileReceiveHandler.createFileMessage(fileinfo, null);
			try{
				readChannel.dispatchFileMessage(pkt);
			}catch(JMSException e){
                logger.debug("error",e);				
			}
			return;
		}
		String filename = fixFileName();
		boolean resume;
		File file = getRecordFile();
		try {
			
			File filedir = new File(recvDir);
			TlqRemoteProtocolHandler.createDirIfNotExists(filedir);
			// The canonical form makes recvDir absolute, so the prefix check and the path stored
			// in the record file match.
			recvDir = filedir.getCanonicalPath();// dir could be passed
			//become absotulepath
			File testfile = null;
			testfile = new File(recvDir+File.separator+fileinfo.getFileName());
			// The trailing separator stops a sibling such as /recv2 from passing as inside /recv;
			// a name like ../x resolves outside the directory and is dropped.
			String baseDir = recvDir.endsWith(File.separator) ? recvDir : recvDir + File.separator;
			if (!testfile.getCanonicalPath().startsWith(baseDir)) {
				logger.warn("receive file error, file name is outside receive dir: {}", fileinfo.getFileName());
				return;
			}
			
			// is resume ?
			resume = isResume(file,testfile);
			if (resume == false)
				//rename when exsit the same file name
				filename = handleRecvFileRename(file, testfile);
			
			// The file pointer starts at 0, where the name header is read on resume or written
			// otherwise.
			RandomAccessFile recordFile = new RandomAccessFile(file,"rw");
			//offset
			caculateFileNameLengthAndWriteToFileIfNotResume(filename, recordFile, resume);		
			logger.trace("msgid :{} ,resume:{}",new Object[]{fileinfo.getMessageId(),new Boolean(resume)});
			//get receivePiece
			int recvPiece = 0;
			if (resume){
				recvPiece = getReceivedPiece(recordFile);
				// A resume with no recorded pieces restarts from byte 0 over the whole file.
				if(recvPiece==0){
					recordFile.close();
					//create handler;create file;
					createFileHandler(file, recvPiece,0, fileinfo.getFileSize());
					fileHandler.handle(handler.getDataOutputStream(),handler.getOpenWireFormat(),handler);
					return;
				}
			}
			
			remainPiece = recvPiece;
			logger.trace("recvPiece:{},fileinfo.getPieceSize {}",new Object[]{recvPiece,fileinfo.getPieceSize()});
			//get start and end
			sendFileRecvRequest(handler, file, recvPiece);
			
			recordFile.close();
		} catch (Exception e) {
			logger.warn("receive file error", e);
		}
	}

	public void cleanUp()
	{		
		// Removes this transfer's FileInfo from the read channel by its sequence id.
		readChannel.cleanUpFileInfoBySeqId(new Long(fileinfo.getSeqId()));
	}
	
	private File getRecordFile() {
		String recFilename = fileinfo.getMessageId().getValue();
		// Named from the message id, with ':' replaced by '_'.
		File file = new File(TlqRemoteProtocolHandler.FILEMSG_CONF_DIR+File.separator +recFilename.replace(':', '_') + ".rec");
		return file;
	}

	private void sendFileRecvRequest(TlqRemoteProtocolHandler handler, File file, int recvPiece) {
		// Widened to long before multiplying so large offsets fit, e.g. 5000 pieces of 1048576
		// bytes give 5242880000; recvPiece 3 with pieceSize 1024 starts at 3072.
		long start = (long) recvPiece * fileinfo.getPieceSize();
		long end = fileinfo.getFileSize();
		logger.trace("start Receive ,msgid {},start :{},end : {},receive from : {}",new Object[]{fileinfo.getMessageId(),start,end,recvPiece});
		if (start >= end) {
			start = (long) recvPiece * fileinfo.getPieceSize();
		}
		else {
			recvPiece = (recvPiece == 0) ? 0 : recvPiece;
		}

		createFileHandler(file, recvPiece, start, end);
		fileHandler.handle(handler.getDataOutputStream(),handler.getOpenWireFormat(),handler);
		
	}

	private void createFileHandler(File file, int recvPiece, long start,
			long end) {
		fileHandler = new FileReceiveHandler(fileinfo, this, file, start, end, recvPiece,readChannel);
	}

	private int getReceivedPiece(RandomAccessFile recordFile)
			throws IOException {
		//read from the file
		recordFile.seek(fileNameLength);
		byte[] value = new byte[4];
		recordFile.read(value);
		int recvPiece = TlqKnlMessagePropertiesUtil.parseInteger(value);		
		return recvPiece;
	}

	private String handleRecvFileRename(File file, File testfile) throws IOException {
		String filename = fileinfo.getFileName();
		if (testfile.exists()) {
			String rename = connection.getTrimmedProperty("tmqiRcvFileRename");
			// Renames only when the target exists and tmqiRcvFileRename parses as true, e.g. id
			// a:1 with x.txt gives a_1_x.txt, and records the rename in fileinfo.
			if (rename != null && Boolean.valueOf(rename).booleanValue()) {
				filename = fileinfo.getMessageId().getValue().replace(':', '_')+"_"+fileinfo.getFileName();
				//update to fileinfo
				fileinfo.setRenamed(true);
				fileinfo.setFileName(filename);
			}

		}
		// Creates the record file for a new transfer and does nothing if the file already exists.
		file.createNewFile();
		return filename;
	}

	private boolean isResume(File file, File testfile) {
		boolean resume = false;
		// Resuming needs both the record file and the target file; if either is missing, the
		// transfer starts afresh.
		if (file.exists()&&testfile.exists()) {
			resume = true;
		}
		  
		return resume;
	}

	private void caculateFileNameLengthAndWriteToFileIfNotResume(String filename, RandomAccessFile recordFile, boolean resume) throws IOException,
			UnsupportedEncodingException {
		//if not resume,then write file name to file
		if (resume) {
			// On resume, the stored name length is read from the start of the record file.
			byte[] lengthBytes = new byte[4];
			recordFile.read(lengthBytes);
			int length = TlqKnlMessagePropertiesUtil.parseInteger(lengthBytes);
			fileNameLength = 0+4+length;
		}
		else {
			// The full path is stored, so the header length depends on recvDir as well as the
			// name.
			filename=recvDir+File.separator+filename;
			byte[] nameBytes = filename.getBytes("UTF-8");
			int byteLength = nameBytes.length;
			writeFileNameAndLengthToFile(recordFile, nameBytes, byteLength);
			fileNameLength = 0+4+byteLength;
		}
	}

	private void writeFileNameAndLengthToFile(RandomAccessFile recordFile, byte[] nameBytes, int byteLength) throws IOException {
		//write the length of file name
		recordFile.write(TlqKnlMessagePropertiesUtil.parseInt(byteLength));
		//write the filename
		recordFile.write(nameBytes);
	}

	private String fixFileName() {
		//fix the filename
		String filename = fileinfo.getFileName(); 
		// Strips one pair of enclosing double quotes, e.g. "a.txt" becomes a.txt.
		if (filename.startsWith("\"") && filename.endsWith("\"")) {
			filename = filename.substring(1, filename.length()-1);
			fileinfo.setFileName(filename);
		}
		return filename;
	}
}
