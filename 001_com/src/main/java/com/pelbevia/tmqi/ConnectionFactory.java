package com.pelbevia.tmqi;

import com.pelbevia.tmqi.jmsclient.UnifiedConnectionImpl;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * The administered connection factory (javax.jms.ConnectionFactory). Its configuration holds the
 * connection properties with their defaults; tmqiAddressList, the server address, is not set by
 * default, unless the system property tmqiAddressList gives one. Each connection gets a snapshot of the
 * configuration as it is when the connection is made.
 */
public class ConnectionFactory extends AdministeredObject implements javax.jms.ConnectionFactory {

    private static final String defaultsBase = "/com/pelbevia/tmqi/ConnectionFactory";

    /** Kind of connection made by the factories of application clients. */
    private static final String CONNECTION_TYPE_NORMAL = "NORMAL";

    public ConnectionFactory() {
        super(defaultsBase);
    }

    protected ConnectionFactory(String defaultsBase) {
        super(defaultsBase);
    }

    public Connection createConnection() throws JMSException {
        return createConnection(getProperty("tmqiDefaultUsername"), getProperty("tmqiDefaultPassword"));
    }

    public Connection createConnection(String username, String password) throws JMSException {
        return new UnifiedConnectionImpl(getCurrentConfiguration(), username, password, getConnectionType());
    }

    /**
     * Returns a copy of the configuration as it is now, for a new connection.
     */
    protected Properties getCurrentConfiguration() {
        return (Properties) configuration.clone();
    }

    protected String getConnectionType() {
        return CONNECTION_TYPE_NORMAL;
    }

    /**
     * The connection properties and their defaults (the values the client code parses them as).
     */
    protected void setDefaultConfiguration() {
        configuration = new Properties();
        configurationTypes = new Properties();
        configurationLabels = new Properties();

        setDefault("tmqiDefaultUsername", "guest", "java.lang.String");
        setDefault("tmqiDefaultPassword", "guest", "java.lang.String");
        String addressList = System.getProperty("tmqiAddressList");
        if (addressList != null) {
            setDefault("tmqiAddressList", addressList, "java.lang.String");
        }
        // server used when tmqiAddressList is not set
        setDefault("tmqiBrokerHostName", "localhost", "java.lang.String");
        setDefault("tmqiBrokerHostPort", "7676", "java.lang.Integer");
        setDefault("tmqiBrokerServiceName", "", "java.lang.String");
        setDefault("tmqiBrokerServicePort", "0", "java.lang.Integer");
        // milliseconds to wait for a reply of the server
        setDefault("tmqiAckTimeout", "60000", "java.lang.Integer");
        // seconds between pings of an idle connection
        setDefault("tmqiPingInterval", "30", "java.lang.Integer");
        setDefault("tmqiReconnect", "false", "java.lang.Boolean");
        setDefault("tmqiEnableSharedClientID", "false", "java.lang.Boolean");
        setDefault("tmqiEnableSharedSubscriptions", "false", "java.lang.Boolean");
        // messages delivered ahead to a consumer, and the percentage at which more are asked for
        setDefault("tmqiConsumerFlowLimit", "10", "java.lang.Integer");
        setDefault("tmqiConsumerFlowThreshold", "50", "java.lang.Integer");
        // bytes a producer may have in flight
        setDefault("tmqiProducerFlowBytesLimit", "1000000", "java.lang.Integer");
        // bytes of a message part (a frame stays under 64 KB), and the room kept in the first part for the message header
        setDefault("tmqiPartialMessageSize", "32768", "java.lang.Integer");
        setDefault("tmqiTlqMessageInfoSize", "384", "java.lang.Integer");
        // file messages: receive directory ("" = the client's default), renaming of received files, local file mode
        setDefault("tmqiFileRcvDir", "", "java.lang.String");
        setDefault("tmqiRcvFileRename", "false", "java.lang.Boolean");
        setDefault("tmqiLocalFileConnection", "false", "java.lang.Boolean");
        // socket buffering of the remote route
        setDefault("imqOutputBuffer", "true", "java.lang.Boolean");
        setDefault("imqOutputBufferSize", "8192", "java.lang.Integer");
        setDefault("imqInputBuffer", "true", "java.lang.Boolean");
        setDefault("imqInputBufferSize", "8192", "java.lang.Integer");
        setDefault("imqAbortOnTimeout", "false", "java.lang.Boolean");
    }

    private void setDefault(String name, String value, String type) {
        configuration.put(name, value);
        configurationTypes.put(name, type);
    }
}
