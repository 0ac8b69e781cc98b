package com.pelbevia.remote.protocol.command;

/**
 * Server to client control of one consumer: new prefetch, start, stop or close.
 */
public class ConsumerControl extends BaseCommand {

    public static final byte DATA_STRUCTURE_TYPE = 17;

    protected ConsumerId consumerId;
    protected int prefetch;
    protected boolean start;
    protected boolean stop;
    protected boolean close;

    public ConsumerId getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(ConsumerId consumerId) {
        this.consumerId = consumerId;
    }

    public int getPrefetch() {
        return prefetch;
    }

    public void setPrefetch(int prefetch) {
        this.prefetch = prefetch;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
