package com.pelbevia.remote.protocol;

import com.pelbevia.protocol.wireformat.WireFormat;
import com.pelbevia.protocol.wireformat.WireFormatFactory;

/**
 * Makes OpenWireFormat instances (tight encoding, version 3).
 */
public class OpenWireFormatFactory implements WireFormatFactory {

    public WireFormat createWireFormat() {
        return new OpenWireFormat();
    }
}
