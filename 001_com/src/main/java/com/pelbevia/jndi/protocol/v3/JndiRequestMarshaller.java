/*
 * Encodes and decodes JndiRequest on top of the base marshaller's fields, in a tight form using a
 * BooleanStream and a loose form. Both forms keep the same field order: requestType as an int,
 * requestInfo as a string, then version as an int. tightMarshal1 computes the size and
 * tightMarshal2 writes the bytes, and tightUnmarshal must read them back in the same order.
 */
package com.pelbevia.jndi.protocol.v3;

import com.pelbevia.jndi.protocol.BooleanStream;
import com.pelbevia.jndi.protocol.OpenWireFormat;
import com.pelbevia.jndi.protocol.command.DataStructure;
import com.pelbevia.jndi.protocol.command.JndiRequest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class JndiRequestMarshaller extends BaseDataStreamMarshaller
{

    public byte getDataStructureType(){
        return JndiRequest.DATA_STRUCTURE_TYPE;
    }

    /**
     * Create a Java Object for unmarshalling
     * 
     * @return the created Java Object
     */
    public DataStructure createObject(){
        // Empty request that the unmarshal methods then fill in.
        return new JndiRequest();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat,Object o,DataInput dataIn,BooleanStream bs) throws IOException{
        super.tightUnmarshal(wireFormat,o,dataIn,bs);

        JndiRequest info=(JndiRequest)o;
		// The read order must match tightMarshal2, or the fields shift and the int reads consume
		// string bytes.
		info.setRequestType(dataIn.readInt());		
		info.setRequestInfo(tightUnmarshalString(dataIn, bs));
		info.setVersion(dataIn.readInt());
    }

    public int tightMarshal1(OpenWireFormat wireFormat,Object o,BooleanStream bs) throws IOException{
       
        JndiRequest info=(JndiRequest)o;
        int rc=super.tightMarshal1(wireFormat,o,bs);
		rc+=tightMarshalString1(info.getRequestInfo() ,bs);	
		// Adds 8 bytes, 4 for the requestType int and 4 for the version int. The string's size
		// comes from tightMarshalString1.
		rc+=8;	
        return rc+0;
    }

    public void tightMarshal2(OpenWireFormat wireFormat,Object o,DataOutput dataOut,BooleanStream bs) throws IOException{
        super.tightMarshal2(wireFormat,o,dataOut,bs);

        JndiRequest info=(JndiRequest)o;
		dataOut.writeInt(info.getRequestType());
		tightMarshalString2(info.getRequestInfo(), dataOut, bs);
		dataOut.writeInt(info.getVersion());
    }

    public void looseUnmarshal(OpenWireFormat wireFormat,Object o,DataInput dataIn) throws IOException{
        super.looseUnmarshal(wireFormat,o,dataIn);

        JndiRequest info=(JndiRequest)o;
		info.setRequestType(dataIn.readInt());
		info.setRequestInfo(looseUnmarshalString(dataIn));
		info.setVersion(dataIn.readInt());
    }

    public void looseMarshal(OpenWireFormat wireFormat,Object o,DataOutput dataOut) throws IOException{

        JndiRequest info=(JndiRequest)o;
        // The base fields are still written before this class's fields, even though the cast comes
        // first.
        super.looseMarshal(wireFormat,o,dataOut);
		dataOut.writeInt(info.getRequestType());
		looseMarshalString(info.getRequestInfo(),dataOut);
		dataOut.writeInt(info.getVersion());
    }

}
