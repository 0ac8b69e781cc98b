package com.pelbevia.remote.protocol.command;

/**
 * Server to client: releases size bytes of a producer's flow control window.
 */
public class ProducerAck extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 19;

    protected ProducerId producerId;
    protected int size;

    public ProducerId getProducerId() {
        return producerId;
    }

    public void setProducerId(ProducerId producerId) {
        this.producerId = producerId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
