/*
 * Builds, once at class load, a table of the v3 marshallers indexed by the data structure type
 * each one reports. The wire format uses this table to pick the marshaller for a type code.
 * createMarshallerMap ignores its wireFormat argument and returns the same shared array on every
 * call.
 */
package com.pelbevia.jndi.protocol.v3;

import com.pelbevia.jndi.protocol.DataStreamMarshaller;
import com.pelbevia.jndi.protocol.OpenWireFormat;

import java.util.ArrayList;
import java.util.Iterator;

public class MarshallerFactory{
    
	public static final int    CURRENT_VERSION = 20111122;
    private static final DataStreamMarshaller marshaller[];
    static{
        ArrayList marshallers = new ArrayList();

        marshallers.add((DataStreamMarshaller)new DataArrayResponseMarshaller());
        marshallers.add((DataStreamMarshaller)new DataResponseMarshaller());
        marshallers.add((DataStreamMarshaller)new ExceptionResponseMarshaller());
        marshallers.add((DataStreamMarshaller)new IntegerResponseMarshaller());
        marshallers.add((DataStreamMarshaller)new JndiRequestMarshaller());
        marshallers.add((DataStreamMarshaller)new ResponseMarshaller());
        marshallers.add((DataStreamMarshaller)new StringInfoMarshaller());
        marshallers.add((DataStreamMarshaller)new StringRRResponseMarshaller());
        marshallers.add((DataStreamMarshaller)new WireFormatInfoMarshaller());
        // There are 256 slots so that every non-negative byte type code has an index. Unused slots
        // stay null.
        marshaller = new DataStreamMarshaller[256];
        Iterator iter = marshallers.iterator();
        while(iter.hasNext()){
            add((DataStreamMarshaller)iter.next());
        }
    }
    private static void add(DataStreamMarshaller dsm){
        // A later marshaller with the same type replaces an earlier one. A type code above 127 is
        // a negative byte and would fail as an array index.
        marshaller[dsm.getDataStructureType()] = dsm;
    }

    /**
     * Creates the marshaller map
     * 
     * @return the array of marshallers
     */
    public static DataStreamMarshaller[] createMarshallerMap(OpenWireFormat wireFormat){
        // Returns the shared array itself, so a change made by any caller is seen by all.
        return marshaller;
    }
}
