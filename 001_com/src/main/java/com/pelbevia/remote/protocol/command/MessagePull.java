package com.pelbevia.remote.protocol.command;

/**
 * Asks for the delivery of the given messages to a (browser) consumer.
 */
public class MessagePull extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 20;

    protected ConsumerId consumerId;
    protected MessageId[] messageId;

    public ConsumerId getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(ConsumerId consumerId) {
        this.consumerId = consumerId;
    }

    public MessageId[] getMessageId() {
        return messageId;
    }

    public void setMessageId(MessageId[] messageId) {
        this.messageId = messageId;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
