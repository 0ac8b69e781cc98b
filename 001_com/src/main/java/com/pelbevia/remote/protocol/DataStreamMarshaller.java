package com.pelbevia.remote.protocol;

import com.pelbevia.remote.protocol.command.DataStructure;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes the body of one data structure type.
 * Tight encoding: tightMarshal1 writes the booleans and returns the body size, tightMarshal2
 * writes the body, tightUnmarshal reads it back. Loose encoding writes booleans inline.
 */
public interface DataStreamMarshaller {

    byte getDataStructureType();

    DataStructure createObject();

    int tightMarshal1(OpenWireFormat format, Object c, BooleanStream bs) throws IOException;

    void tightMarshal2(OpenWireFormat format, Object c, DataOutput ds, BooleanStream bs) throws IOException;

    void tightUnmarshal(OpenWireFormat format, Object data, DataInput dis, BooleanStream bs) throws IOException;

    void looseMarshal(OpenWireFormat format, Object c, DataOutput ds) throws IOException;

    void looseUnmarshal(OpenWireFormat format, Object data, DataInput dis) throws IOException;
}
