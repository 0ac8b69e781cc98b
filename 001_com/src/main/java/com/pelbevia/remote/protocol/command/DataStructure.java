package com.pelbevia.remote.protocol.command;

/**
 * Anything that goes on the wire: its type code selects its marshaller.
 */
public interface DataStructure {

    byte getDataStructureType();

    /**
     * @return true if the wire format must call beforeMarshall first (messages with typed properties)
     */
    boolean isMarshallAware();
}
