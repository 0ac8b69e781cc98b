package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.TmqiQueue;

/**
 * Marshals TmqiQueue (see DestinationMarshaller).
 */
public class TmqiQueueMarshaller extends DestinationMarshaller {

    public byte getDataStructureType() {
        return TmqiQueue.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new TmqiQueue();
    }
}
