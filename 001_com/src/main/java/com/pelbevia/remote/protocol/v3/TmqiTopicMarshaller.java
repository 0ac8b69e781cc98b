package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.TmqiTopic;

/**
 * Marshals TmqiTopic (see DestinationMarshaller).
 */
public class TmqiTopicMarshaller extends DestinationMarshaller {

    public byte getDataStructureType() {
        return TmqiTopic.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new TmqiTopic();
    }
}
