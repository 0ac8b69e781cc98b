package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.tmqi.io.ReadOnlyPacket;
import com.pelbevia.tmqi.util.TupleOutput;

import java.io.IOException;

/**
 * Writes the identity of a received message (consumer, message id and the route's own fields) into
 * the body of an acknowledge or redeliver request; one writer per route.
 */
public interface MessageIDWriter {

    void writeID(TupleOutput out, MessageImpl msg) throws IOException;

    void writeID(TupleOutput out, SessionImpl.UnAckedMessage msg) throws IOException;

    void writeID(TupleOutput out, ReadOnlyPacket msg) throws IOException;
}
