package com.pelbevia.protocol.wireformat;

/**
 * Makes the wire formats of one kind.
 */
public interface WireFormatFactory {

    WireFormat createWireFormat();
}
