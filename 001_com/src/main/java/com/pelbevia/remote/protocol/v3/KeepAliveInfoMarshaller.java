package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.KeepAliveInfo;

/**
 * Marshals KeepAliveInfo: the command fields only.
 */
public class KeepAliveInfoMarshaller extends BaseCommandMarshaller {

    public byte getDataStructureType() {
        return KeepAliveInfo.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new KeepAliveInfo();
    }
}
