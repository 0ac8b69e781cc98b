package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.TmqiTempTopic;

/**
 * Marshals TmqiTempTopic (see DestinationMarshaller).
 */
public class TmqiTempTopicMarshaller extends DestinationMarshaller {

    public byte getDataStructureType() {
        return TmqiTempTopic.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new TmqiTempTopic();
    }
}
