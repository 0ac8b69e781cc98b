/*
 * Builds one process-wide table from data-structure type codes to marshallers when the class is
 * first initialized, and hands that same table to every caller. The static initializer registers
 * each marshaller under the code its getDataStructureType returns. A lookup is then a direct array
 * index by code, yielding null for codes nobody registered.
 */
package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.DataStreamMarshaller;
import com.pelbevia.remote.protocol.OpenWireFormat;

/**
 * MarshallerFactory for openwire
 *
 */
public class MarshallerFactory {
	public final static int CURRENT_VERSION = 20111228;

    /**
     * Filled once during class initialization and never reassigned. Java finishes class
     * initialization before other threads can use the class, so every reader sees the fully
     * populated table.
     */
    private static final DataStreamMarshaller[] marshaller;

    static {
    	
        // The 256 slots span all byte values, but the index is a signed Java byte, so only codes 0
        // to 127 can be stored; a code above 127 is negative and add would throw.
        marshaller = new DataStreamMarshaller[256];
        // Order matters only for duplicate codes: a later add with the same code silently replaces
        // the earlier entry.
        add(new ClientIdInfoMarshaller());
        add(new ConnectionControlMarshaller());
        add(new ConnectionIdMarshaller());
        add(new ConnectionInfoMarshaller());
        add(new ConsumeFileInfoRequestMarshaller());
        add(new ConsumerControlMarshaller());
        add(new ConsumerIdMarshaller());
        add(new ConsumerInfoMarshaller());
        add(new DataArrayResponseMarshaller());
        add(new DataResponseMarshaller());
        add(new DestinationInfoMarshaller());
        add(new ExceptionResponseMarshaller());
        add(new FileContentMarshaller());
        add(new FileInfoMarshaller());
        add(new IntegerInfoMarshaller());
        add(new IntegerResponseMarshaller());
        add(new JndiRequestMarshaller());
        add(new KeepAliveInfoMarshaller());
        add(new LocalTransactionIdMarshaller());
        add(new LongInfoMarshaller());
        add(new MessageMarshaller());
        add(new MessageAckMarshaller());
        add(new MessageIdMarshaller());
        add(new MessagePullMarshaller());
        add(new MonitorInfoMarshaller());
        add(new MonitorResponseMarshaller());
        add(new PartialMessageMarshaller());
        add(new PartialMessageAckMarshaller());
        add(new ProducerAckMarshaller());
        add(new ProducerIdMarshaller());
        add(new ProducerInfoMarshaller());
        add(new RedeliverMarshaller());
        add(new RemoveFileMessageMarshaller());
        add(new RemoveInfoMarshaller());
        add(new RemoveSubscriptionInfoMarshaller());
        add(new ResponseMarshaller());
        add(new ServerControlMarshaller());
        add(new SessionControlMarshaller());
        add(new SessionIdMarshaller());
        add(new SessionInfoMarshaller());
        add(new StringInfoMarshaller());
        add(new StringRRResponseMarshaller());
        add(new TmqiQueueMarshaller());
        add(new TmqiTempQueueMarshaller());
        add(new TmqiTempTopicMarshaller());
        add(new TmqiTopicMarshaller());
        add(new TransactionInfoMarshaller());
        add(new WireFormatInfoMarshaller());
        add(new XATransactionIdMarshaller());
    }

    private static void add(DataStreamMarshaller dsm) {
        // No check for an existing entry; FileInfoMarshaller, for example, lands at index 82 and
        // PartialMessageAckMarshaller at 125.
        marshaller[dsm.getDataStructureType()] = dsm;
    }

    /**
     * Returns the shared marshaller map, indexed by data structure type
     *
     * @param wireFormat
     * @return populated map
     */
    public static DataStreamMarshaller[] createMarshallerMap(OpenWireFormat wireFormat) {
        // Returns the same array instance on every call rather than a copy, so a write into it
        // changes the table for all users.
        return marshaller;
    }
}
