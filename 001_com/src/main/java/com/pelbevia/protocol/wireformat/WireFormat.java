package com.pelbevia.protocol.wireformat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Turns commands into frames on a stream and frames back into commands.
 */
public interface WireFormat {

    /**
     * Writes one command as one frame.
     */
    void marshal(Object command, DataOutput out) throws IOException;

    /**
     * Reads one frame and returns the command it holds.
     */
    Object unmarshal(DataInput in) throws IOException;

    void setVersion(int version);
}
