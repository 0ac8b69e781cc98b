/*
 * File transfer chunk command with type code 83: it carries one piece index and its bytes,
 * together with the message, producer and consumer ids and a sequence id. Four helper methods move
 * only the byte payload. The tight pair takes the presence flag from a BooleanStream, and the
 * loose pair writes and reads the flag inline before the length and bytes. Each unmarshal helper
 * replaces the payload with the bytes read, or with null when the flag is false.
 */
package com.pelbevia.remote.protocol.command;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FileContent extends BaseCommand {
    public static final byte DATA_STRUCTURE_TYPE=83;
    protected MessageId messageId;
    protected ProducerId producerId;
    protected ConsumerId consumerId;
    protected int piece;
    protected long seqId;
    protected byte[] fileContent;

    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    public void setMessageId(MessageId messageId) {
        this.messageId = messageId;
    }

    public ConsumerId getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(ConsumerId consumerId) {
        this.consumerId = consumerId;
    }

    public ProducerId getProducerId() {
        return producerId;
    }

    public void setProducerId(ProducerId producerId) {
        this.producerId = producerId;
    }

    public int getPiece() {
        return piece;
    }

    public void setPiece(int piece) {
        this.piece = piece;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    @Override
    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
    
    /**
     * Casts o to FileContent, so passing another DataStructure type throws ClassCastException.
     */
    public void tightUnMarshalBaseMessageFileContentUserDef(DataStructure o, DataInput dataIn, BooleanStream bs) throws IOException {

      byte[] rc = null;
   
        // A true flag means an int length follows and then exactly that many bytes; readFully
        // blocks until all of them arrive or throws EOFException.
        if (bs.readBoolean()) {
            int size = dataIn.readInt();
            rc = new byte[size];
            dataIn.readFully(rc);
        }
        FileContent info = (FileContent)o;
        // Runs even when no payload was present, so a false flag clears any earlier content to
        // null.
        info.setFileContent(rc);

        
    }

    public void tightMarshalBaseMessageFileContentUserDef(DataStructure o, DataOutput dataOut, BooleanStream bs)  throws IOException {
        FileContent info = (FileContent)o;

    
            byte[] data = info.getFileContent();
        
        // The flag is taken from bs rather than derived from data, so it must already match
        // whether content exists. When it is true, data must be non-null, because data.length is
        // dereferenced.
        if (bs.readBoolean()) {
            dataOut.writeInt(data.length);
            dataOut.write(data);
        }

    
    }

    public void looseUnMarshalBaseMessageFileContentUserDef(DataStructure o, DataInput dataIn) throws IOException {
        FileContent info = (FileContent)o;


  
        
        byte[]rc = null;
        if (dataIn.readBoolean()) {
            int size = dataIn.readInt();
            rc = new byte[size ];
            dataIn.readFully(rc);
        }
        info.setFileContent(rc);

        
    }

    public void looseMarshalBaseMessageFileContentUserDef(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {
        FileContent info = (FileContent)o;

        
            byte[] data = info.getFileContent();
        // The inline flag tells the loose reader whether a length and bytes follow; a null payload
        // writes only the false flag.
        dataOut.writeBoolean(data != null);
        if (data != null) {
            dataOut.writeInt(data.length);
            dataOut.write(data);
        }
    
    }
    
    
    
}
