package com.pelbevia.tmqi.jmsclient;

import com.pelbevia.jms.util.InjectorUtil;
import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;
import com.pelbevia.tmqi.AdministeredObject;
import com.pelbevia.tmqi.io.MQAddress;

import java.net.MalformedURLException;

import javax.jms.JMSException;

/**
 * Opens the transport of a connection (the connection's "initiator"): the stream handler of the
 * connection's route, to the address of tmqiAddressList, or, without one, to the address the stream
 * handler takes from the connection's properties.
 */
public class ConnectionInitiator {

    static Logger logger = LoggerFactory.getLogger(ConnectionInitiator.class);

    private ConnectionImpl connection;
    private int protocolType;
    private StreamHandler streamHandler;
    private MQAddress mqAddress = null;

    public ConnectionInitiator(ConnectionImpl connection, String address, int protocolType) throws JMSException {
        this.connection = connection;
        this.protocolType = protocolType;
        streamHandler = InjectorUtil.createStreamHandler(protocolType);
        if (address != null) {
            mqAddress = parse(address);
        }
    }

    public ConnectionHandler createConnection() throws JMSException {
        if (logger.isTraceEnabled()) {
            logger.trace("open connection to {}", mqAddress == null ? "the default address" : mqAddress.getURL());
        }
        if (mqAddress == null) {
            return streamHandler.openConnection(connection);
        }
        return streamHandler.openConnection(mqAddress, connection);
    }

    /** Opens the transport again, to the address the connection now has (see setRedirectURL). */
    public ConnectionHandler reconnect() throws JMSException {
        return createConnection();
    }

    public MQAddress getMqAddress() {
        return mqAddress;
    }

    /** Makes later connections go to the address the server named. */
    public void setRedirectURL(String url) throws JMSException {
        mqAddress = parse(url);
    }

    private MQAddress parse(String address) throws JMSException {
        MQAddress addr = InjectorUtil.createMQAddress(protocolType);
        try {
            addr.initialize(address);
        } catch (MalformedURLException e) {
            String errorString = AdministeredObject.cr.getKString("C4003", address, e.getMessage());
            throw new com.pelbevia.jms.JMSException(errorString, "C4003", e);
        }
        return addr;
    }
}
