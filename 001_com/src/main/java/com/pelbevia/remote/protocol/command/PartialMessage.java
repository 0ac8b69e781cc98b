/*
 * Serializes a message's marshalled properties and content as two optional byte arrays, in either
 * the tight form (presence flags taken from a BooleanStream) or the loose form (presence written
 * inline as booleans). All the work happens in the content hooks, and the properties hooks do
 * nothing. Both lengths go out before either payload, so every reader must take flag, length,
 * flag, length and only then the bytes. For example, with 3 property bytes and 5 content bytes,
 * the loose form is true, int 3, true, int 5, then 8 payload bytes: 18 bytes in all.
 */
package com.pelbevia.remote.protocol.command;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 部分消息：属性和内容的长度先于各自的数据写出。
 */
public class PartialMessage extends BaseMessage {
	
	public static final byte DATA_STRUCTURE_TYPE = 60;
    protected byte[] marshalledProperties;
    protected byte[] content;
	
    @Override
    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

	/**
	 * Copies in blocks of at most 8192 bytes, so memory grows with the bytes actually received
	 * rather than with the declared size. A size of 20000 reads 8192, 8192, then 3616. A size of 0
	 * skips the loop and returns an empty array. readFully throws EOFException if the stream ends
	 * early.
	 */
	private static byte[] readSizedBytes(DataInput dataIn, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid data size: " + size);
		}
		int chunk = Math.min(size, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = size;
		while (remaining > 0) {
			int n = Math.min(remaining, buffer.length);
			dataIn.readFully(buffer, 0, n);
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	public byte[] getMarshalledProperties() {
		return marshalledProperties;
	}

	@Override
	public void setMarshalledProperties(byte[] marshalledProperties) {
		this.marshalledProperties = marshalledProperties;
	}

	@Override
	public byte[] getContent() {
		return content;
	}

	@Override
	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Properties are written inside the content hook, next to the content, so there is nothing to
	 * do here.
	 */
	@Override
	public void tightMarshalBaseMessagePropertiesUserDef(DataStructure info, DataOutput dataOut, BooleanStream bs)
			throws IOException {
		return;		
	}

	@Override
	public void tightMarshalBaseMessageContentUserDef(DataStructure info, DataOutput dataOut, BooleanStream bs)
			throws IOException {
		PartialMessage message = (PartialMessage)info;
		
		boolean haveProperties = false;
		boolean havaContent = false;
		// The flags are read from bs rather than derived from null checks, properties first and
		// then content. A set flag means the matching array must be non-null, or length throws
		// NullPointerException.
		if(bs.readBoolean()){
			dataOut.writeInt(message.getMarshalledProperties().length);
			haveProperties = true;
        }
		
		if(bs.readBoolean()){
			dataOut.writeInt(message.getContent().length);
			havaContent = true;
        }
		
		// Payloads come only after both lengths, which matches the order the unmarshal methods
		// read them in.
		if(haveProperties){
			dataOut.write(message.getMarshalledProperties());
		}
		
		if(havaContent){
			dataOut.write(message.getContent());
		}
	}

	/**
	 * The loose form, like the tight form, writes properties from the content hook.
	 */
	@Override
	public void looseMarshalBaseMessagePropertiesUserDef(OpenWireFormat wireFormat, DataStructure info,
			DataOutput dataOut) throws IOException {
		return;	
	}

	@Override
	public void looseMarshalBaseMessageContentUserDef(OpenWireFormat wireFormat, DataStructure info, DataOutput dataOut)
			throws IOException {
		PartialMessage message = (PartialMessage)info;
		
		boolean haveProperties = false;
		boolean havaContent = false;
        // Writes the presence boolean even when the array is null, so the reader always finds two
        // booleans before any payload.
        dataOut.writeBoolean(message.getMarshalledProperties() != null);
        if (message.getMarshalledProperties() != null) {
        	dataOut.writeInt(message.getMarshalledProperties().length);
        	haveProperties = true;
        }
        
        dataOut.writeBoolean(message.getContent() != null);
        if (message.getContent() != null) {
        	dataOut.writeInt(message.getContent().length);
        	havaContent = true;
        }
        
        if(haveProperties){
			dataOut.write(message.getMarshalledProperties());
		}
		
		if(havaContent){
			dataOut.write(message.getContent());
		}		
	}

	@Override
	public void tightUnMarshalBaseMessagePropertiesUserDef(DataStructure info, DataInput dataIn, BooleanStream bs)
			throws IOException {
		return;		
	}

	/**
	 * Mirrors the tight marshal layout. Both sizes have to be read before any payload, because the
	 * writer puts the two lengths first.
	 */
	@Override
	public void tightUnMarshalBaseMessageContentUserDef(DataStructure info, DataInput dataIn, BooleanStream bs)
			throws IOException {
		PartialMessage message = (PartialMessage)info;
		
		boolean hasProperties = false;
		boolean hasContent = false;
		int propertiesSize = 0;
		int contentSize = 0;
		if(bs.readBoolean()){
			propertiesSize = dataIn.readInt();
			hasProperties = true;
		}
		if(bs.readBoolean()){
			contentSize = dataIn.readInt();
			hasContent = true;
		}
		
		// An absent array leaves the field untouched, so its previous value stays in place.
		if(hasProperties){
			
			byte[] properties = readSizedBytes(dataIn, propertiesSize);
			message.setMarshalledProperties(properties);
		}
		
		if(hasContent){
			byte[] content = readSizedBytes(dataIn, contentSize);
			message.setContent(content);
		}		
	}

	@Override
	public void looseUnMarshalBaseMessagePropertiesUserDef(DataStructure info, DataInput dataIn) throws IOException {
		return;		
	}

	/**
	 * Reads what looseMarshalBaseMessageContentUserDef writes: a boolean and an int per present
	 * array, then the payloads in properties-then-content order.
	 */
	@Override
	public void looseUnMarshalBaseMessageContentUserDef(DataStructure info, DataInput dataIn) throws IOException {
		PartialMessage message = (PartialMessage)info;
		
		boolean hasProperties = false;
		boolean hasContent = false;
		int propertiesSize = 0;
		int contentSize = 0;
		if(dataIn.readBoolean()){
			propertiesSize = dataIn.readInt();
			hasProperties = true;
		}
		
		if(dataIn.readBoolean()){
			contentSize = dataIn.readInt();
			hasContent = true;
		}		
		
		if(hasProperties){
			
			byte[] properties = readSizedBytes(dataIn, propertiesSize);
			message.setMarshalledProperties(properties);
		}
		
		if(hasContent){
			byte[] content = readSizedBytes(dataIn, contentSize);
			message.setContent(content);
		}	
		
	}
}
