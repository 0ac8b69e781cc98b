package com.pelbevia.remote.protocol.command;

/**
 * Registers a producer on a destination with its flow control window in bytes.
 */
public class ProducerInfo extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 6;

    protected ProducerId producerId;
    protected Destination destination;
    protected int windowSize;

    public ProducerId getProducerId() {
        return producerId;
    }

    public void setProducerId(ProducerId producerId) {
        this.producerId = producerId;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
