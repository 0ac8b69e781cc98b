package com.pelbevia.remote.protocol.command;

/**
 * First request of a connection: the client's wire format version (MarshallerFactory.CURRENT_VERSION)
 * and whether file messages pass by path (local file connection). The server answers with its own.
 */
public class WireFormatInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 1;

    protected int version;
    protected boolean localFile;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isLocalFile() {
        return localFile;
    }

    public void setLocalFile(boolean localFile) {
        this.localFile = localFile;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
