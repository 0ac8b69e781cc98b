package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.PartialMessageAck;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * TongJMS Specific Command
 */
public class PartialMessageAckMarshaller extends BaseDataStreamMarshaller {

    /**
     * Return the type of Data Structure we marshal
     * @return short representation of the type data structure
     */
    @Override
    public byte getDataStructureType() {
        // Type code, used as this marshaller's index in MarshallerFactory's table.
        return 125;
    }
    
    /**
     * @return a new object instance
     */
    @Override
    public DataStructure createObject() {
        return new PartialMessageAck();
    }
    /**
     * Un-marshal an object instance from the data input stream
     *
     * @param o
     *        the object to un-marshal
     * @param dataIn
     *        the data input stream to build the object from
     * @param bs
     *        the marshalling context
     *
     * @throws IOException
     */
    @Override
    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs) throws IOException {

        super.tightUnmarshal(wireFormat, o, dataIn, bs);

        PartialMessageAck info = (PartialMessageAck) o;

        // Wire order is statusCode, reason, msgSeq in all four methods. The string sits between
        // the two ints, so reading msgSeq before reason would misread both.
        info.setStatusCode(dataIn.readInt());
        info.setReason(tightUnmarshalString(dataIn, bs));
	    info.setMsgSeq(dataIn.readInt());

    }

    /**
     * Write the booleans that this object uses to a BooleanStream
     */
    @Override
    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
    	
    	PartialMessageAck info = (PartialMessageAck) o;
        
        int rc = super.tightMarshal1(wireFormat, o, bs);
        
    	rc += tightMarshalString1(info.getReason(), bs);

        // Two fixed ints, statusCode and msgSeq, add 2 × 4 = 8 bytes beyond the string size the
        // helper returns.
        return rc + 8;
        
    }

    /**
     * Write a object instance to data output stream
     *
     * @param o
     *        the instance to be marshaled
     * @param dataOut
     *        the output stream
     * @param bs
     *        the boolean stream
     * @throws IOException
     *         thrown if an error occurs
     */
    @Override
    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs) throws IOException {
    	
        super.tightMarshal2(wireFormat, o, dataOut, bs);

        PartialMessageAck info = (PartialMessageAck) o;

        // The ints use no bit in bs; only the reason string consumes the bit queued for it in
        // tightMarshal1.
        dataOut.writeInt(info.getStatusCode());
       	tightMarshalString2(info.getReason(), dataOut, bs);
	    dataOut.writeInt(info.getMsgSeq());

    }
    /**
     * Un-marshal an object instance from the data input stream
     *
     * @param o
     *        the object to un-marshal
     * @param dataIn
     *        the data input stream to build the object from
     *
     * @throws IOException
     */
    @Override
    public void looseUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn) throws IOException {

        super.looseUnmarshal(wireFormat, o, dataIn);

        PartialMessageAck info = (PartialMessageAck) o;

    	info.setStatusCode(dataIn.readInt());
    	info.setReason(looseUnmarshalString(dataIn));
	    info.setMsgSeq(dataIn.readInt());

    }

    /**
     * Write a object instance to data output stream
     *
     * @param o
     *        the instance to be marshaled
     * @param dataOut
     *        the output stream
     * @throws IOException
     *         thrown if an error occurs
     */
    @Override
    public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut) throws IOException {

    	PartialMessageAck info = (PartialMessageAck) o;
    	
    	super.looseMarshal(wireFormat, o, dataOut);

	    // Loose form has no BooleanStream; the order must still match looseUnmarshal.
	    dataOut.writeInt(info.getStatusCode());
       	looseMarshalString(info.getReason(), dataOut);
	    dataOut.writeInt(info.getMsgSeq());

    }
}
