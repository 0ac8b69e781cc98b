/*
 * Sends monitoring queries to the broker and returns the broker's answers as Properties. The
 * constructor opens a dedicated connection from the given factory and keeps that connection's
 * protocol handler. Each public look method fills a MonitorInfo with a type code from 401 to 405
 * and, except for the broker query, an object ID. It then passes the MonitorInfo to that one
 * handler. Object IDs are colon-joined paths such as connection, connection:session and
 * connection:session:producer-or-interest. Parts of these IDs are cut out of the toString text of
 * client objects by getObjectId. close releases the monitor connection.
 */
package com.pelbevia.jms.protocol;

import com.pelbevia.remote.protocol.command.MonitorInfo;
import com.pelbevia.tmqi.jmsclient.ConnectionImpl;
import com.pelbevia.tmqi.jmsclient.MessageConsumerImpl;
import com.pelbevia.tmqi.jmsclient.MessageProducerImpl;
import com.pelbevia.tmqi.jmsclient.SessionImpl;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class MonitorImpl {
    /**
     * Shared by every query method; it comes from the monitor connection, so queries about other
     * connections still travel over this one.
     */
    private TlqRemoteProtocolHandler handler;

    /**
     * Owned by this object, created in the constructor and closed only by close().
     */
    private Connection connMonitor;

    //整个BROKER信息 401
    private static final int BROKER_INFO = 401;
    //对于每一个CONNECTION的信息	402
    private static final int CONNECTION_INFO = 402;
    //对于每一个SESSION的信息	403
    private static final int SESSION_INFO = 403;
    //CONSUMER信息	404
    private static final int CONSUMER_INFO = 404;
    //PRODUCER消息信息	405
    private static final int PRODUCER_INFO = 405;

    //整个BROKER信息
    public static final String BROKER_TOTAL_CONNECTION = "AL";
    public static final String BROKER_FREE_CONNECTION_ID = "FC";
    public static final String BROKER_FREE_SESSION_ID = "FS";
    //对于每一个CONNECTION的信息
    public static final String CONNECTION_THREAD_ID = "TI";
    public static final String CONNECTION_RECEIVE_BYTE_NUM = "RB";
    public static final String CONNECTION_SEND_BYTE_NUM = "SB";

    //对于每一个SESSION的信息
    public static final String SESSION_PRODUCER_NUM = "PC";
    public static final String SESSION_CONSUMER_NUM = "CC";
    public static final String SESSION_SEND_MESSAGE_NUM = "SMC";
    public static final String SESSION_REC_MESSAGE_NUM = "RMC";

    //PRODUCER消息信息 发送消息数
    public static final String PRODUCER_SEND_NUM = "RC";

    //CONSUMER消息信息 接收消息数
    public static final String CONSUMER_RECEIVE_NUM = "SC";

    public MonitorImpl(ConnectionFactory qcf) throws Exception {
        connMonitor = qcf.createConnection();
        // The casts need a ConnectionImpl whose handler is a TlqRemoteProtocolHandler; any other
        // implementation fails here with ClassCastException.
        handler = (TlqRemoteProtocolHandler) ((ConnectionImpl) connMonitor).getProtocolHandler();
    }

    /**
     * 检查整个broker空闲连接数，空闲会话数，总共连接数等信息
     *
     * @return
     * @throws Exception
     */
    public Properties lookBrokerInfo() throws Exception {
        MonitorInfo monitorInfo = new MonitorInfo();
        monitorInfo.setMonitorType(BROKER_INFO);
        Properties propertyResult = new Properties();
        // The empty Properties made on the line above is replaced, so the caller gets exactly what
        // handler.monitor returns.
        propertyResult = handler.monitor(monitorInfo);

        return propertyResult;
    }

    /**
     * 普通connection监控
     *
     * @throws Exception
     */
    private void lookConnectionInfo() throws Exception {
        handler.getConnectinId();
        // Queries the monitor's own connection; the value read on the line above is not used.
        lookConnectionInfo(connMonitor);
    }

    /**
     * 设置产生该connection连接的conn要监控的信息类型和值
     * 该connection是需要监控的connection
     *
     * @param connection 需要监控的conn
     * @return
     * @throws Exception
     */
    public Properties lookConnectionInfo(Connection connection) throws Exception {
        MonitorInfo monitorInfo = new MonitorInfo();
        monitorInfo.setMonitorType(CONNECTION_INFO);
        // The connection must be a ConnectionImpl, and its connectionID field alone is the object
        // ID.
        monitorInfo.setMonitorObjectID(((ConnectionImpl) connection).connectionID);
        Properties propertyResult = new Properties();
        propertyResult = handler.monitor(monitorInfo);

        return propertyResult;
    }

    /**
     * 产生session的connection连接的conn要监控的信息类型和值
     *
     * @param session
     * @return
     * @throws Exception
     */
    public Properties lookSessionInfo(Session session) throws Exception {
        String sessionId = String.valueOf(((SessionImpl) session).getBrokerSessionID());
        // The session ID comes from the broker, but the connection ID is parsed from the session's
        // toString text. For example, "ConnectionID=7, ..." with broker session 3 gives the object
        // ID "7:3".
        String connectionId = getObjectId("ConnectionID=", session.toString());
        MonitorInfo monitorInfo = new MonitorInfo();
        monitorInfo.setMonitorType(SESSION_INFO);
        monitorInfo.setMonitorObjectID(connectionId + ":" + sessionId);
        Properties propertyResult = new Properties();
        propertyResult = handler.monitor(monitorInfo);

        return propertyResult;
    }

    /**
     * 指定PRODUCER 监控,需要程序中创建message producer
     *
     * @param producer 检测目标
     * @return
     * @throws Exception
     */
    public Properties lookProducerInfo(MessageProducer producer) throws Exception {
        MessageProducerImpl mpi = (MessageProducerImpl) producer;
        MonitorInfo monitorInfo = new MonitorInfo();
        monitorInfo.setMonitorType(PRODUCER_INFO);
        //设置当前值和ConnectionId,SessionId和procuderId
        String allString = mpi.toString();
        // All three IDs come from the producer's toString text, so that text must contain each key
        // followed by its value and a comma.
        String producerId = getObjectId("ProducerID=", allString);
        String sessionId = getObjectId("SessionID=", allString);
        String connectionId = getObjectId("ConnectionID=", allString);
        monitorInfo.setMonitorObjectID(connectionId + ":" + sessionId + ":" + producerId);
        Properties propertyResult = new Properties();
        propertyResult = handler.monitor(monitorInfo);

        return propertyResult;
    }

    /**
     * 指定CONSUMER监控，需要程序中创建message consumer
     *
     * @param consumer 需检测对象
     * @return
     * @throws Exception
     */
    public Properties lookConsumerInfo(MessageConsumer consumer) throws Exception {

        MessageConsumerImpl mci = (MessageConsumerImpl) consumer;
        // The connection ID is parsed from the session's text, while the session part is the
        // numeric broker session ID and the last part is the consumer's interest ID.
        String allString = mci.getSession().toString();
        long sessionId = mci.getSession().getBrokerSessionID();
        String connectionId = getObjectId("ConnectionID=", allString);
        MonitorInfo monitorInfo = new MonitorInfo();
        monitorInfo.setMonitorType(CONSUMER_INFO);
        // Echoes the object ID to standard output before the query is sent.
        System.out.println(connectionId + ":" + sessionId + ":" + mci.getInterestId());
        monitorInfo.setMonitorObjectID(connectionId + ":" + sessionId + ":" + mci.getInterestId());
        Properties propertyResult = new Properties();
        propertyResult = handler.monitor(monitorInfo);

        return propertyResult;
    }

    /**
     * 根据字符串和前部分关键字提取id号
     *
     * @param name
     * @param allString
     * @return
     */
    private String getObjectId(String name, String allString) {
        // Splits on every occurrence of the key and keeps the text between its first occurrence
        // and the next comma, trimmed. For "[ConnectionID= 12 , SessionID=3]" this gives "12". If
        // the key is absent, subString[1] throws ArrayIndexOutOfBoundsException.
        String subString[] = allString.split(name);
        subString = subString[1].split(",");
        return subString[0].trim();
    }

    public static void main(String[] args) {

    }

    public void close() throws Exception {
        // Clearing the field makes a second call to close do nothing.
        if (connMonitor != null) {
            connMonitor.close();
            connMonitor = null;
        }
    }

}
