package com.pelbevia.tmqi.jmsclient;

/**
 * The queue of the messages waiting for a consumer's receive() or a browser's nextElement().
 */
public class ReceiveQueue extends SessionQueue {

    public ReceiveQueue() {
    }
}
