package com.pelbevia.protocol.wireformat;

/**
 * Turns commands into frames on a stream and frames back into commands.
 */
public interface WireFormat {
}
