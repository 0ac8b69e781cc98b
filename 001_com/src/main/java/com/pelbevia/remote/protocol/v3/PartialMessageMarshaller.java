package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.PartialMessage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * TongJMS Specific Command
 */
public class PartialMessageMarshaller extends BaseMessageMarshaller {

    /**
     * Return the type of Data Structure we marshal
     * @return short representation of the type data structure
     */
    @Override
    public byte getDataStructureType() {
        // Type code, used as this marshaller's index in MarshallerFactory's table.
        return 60;
    }
    
    /**
     * @return a new object instance
     */
    @Override
    public DataStructure createObject() {
        return new PartialMessage();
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

        PartialMessage info = (PartialMessage) o;

        // Properties are read before content, after all base message fields, in the order
        // tightMarshal2 writes them.
        info.tightUnMarshalBaseMessagePropertiesUserDef(info, dataIn, bs);
        info.tightUnMarshalBaseMessageContentUserDef(info, dataIn, bs);
    }

    /**
     * Write the booleans that this object uses to a BooleanStream
     */
    @Override
    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        PartialMessage info = (PartialMessage) o;
        int rc = super.tightMarshal1(wireFormat, o, bs);
        
        // Bits for properties are queued before those for content. tightMarshal2 and
        // tightUnmarshal handle properties first to consume them in that order.
        rc += tightMarshalByteArray1(info.getMarshalledProperties(), bs);
        rc += tightMarshalByteArray1(info.getContent(), bs);

        // This command has no fixed-width fields of its own. Properties and content are both byte
        // arrays whose sizes the helpers already returned, so nothing is added.
        return rc + 0;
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
        
    	PartialMessage info = (PartialMessage) o;

        // Comes after super so the base message bits are consumed first, then properties before
        // content, as queued in tightMarshal1.
        info.tightMarshalBaseMessagePropertiesUserDef(info, dataOut, bs);
        info.tightMarshalBaseMessageContentUserDef(info, dataOut, bs);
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
        
        PartialMessage info = (PartialMessage) o;
        
        info.looseUnMarshalBaseMessagePropertiesUserDef(info, dataIn);
        info.looseUnMarshalBaseMessageContentUserDef(info, dataIn);
        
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
    	
    	PartialMessage info = (PartialMessage) o;
    	
    	super.looseMarshal(wireFormat, o, dataOut);
    	// Same properties-then-content order as looseUnmarshal.
    	info.looseMarshalBaseMessagePropertiesUserDef(wireFormat, info, dataOut);
    	info.looseMarshalBaseMessageContentUserDef(wireFormat, info, dataOut);

    }
    
}
