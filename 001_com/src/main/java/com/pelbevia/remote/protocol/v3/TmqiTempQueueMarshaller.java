package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.TmqiTempQueue;

/**
 * Marshals TmqiTempQueue (see DestinationMarshaller).
 */
public class TmqiTempQueueMarshaller extends DestinationMarshaller {

    public byte getDataStructureType() {
        return TmqiTempQueue.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new TmqiTempQueue();
    }
}
