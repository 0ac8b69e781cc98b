/*
 * Queries broker-side monitoring data over a connection that this object opens for itself. Each
 * look method fills a MonitorInfo with a type code and an object id, passes it to the connection's
 * TlqRemoteProtocolHandler, and returns the Properties it gets back. Object ids are colon-joined
 * chains (connection, then session, then producer or consumer). Some of their parts are cut out of
 * the objects' toString text by getObjectId. close releases the connection.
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

public class MonitorImpl
{

	
	private TlqRemoteProtocolHandler handler;
	private Connection connMonitor;
	/**
	 * These codes are set as the monitor type of each request, one per look method, and choose
	 * what kind of object the broker reports on.
	 */
	private static final int BROKER_INFO=401;
	private static final int CONNECTION_INFO = 402;
	private static final int SESSION_INFO = 403;
	private static final int CONSUMER_INFO = 404;
	private static final int PRODUCER_INFO = 405;
	
	public static final String BROKER_TOTAL_CONNECTION = "AL";
	public static final String BROKER_FREE_CONNECTION_ID = "FC";
	public static final String BROKER_FREE_SESSION_ID = "FS";
	public static final String CONNECTION_THREAD_ID = "TI";
	public static final String CONNECTION_RECEIVE_BYTE_NUM = "RB";
	public static final String CONNECTION_SEND_BYTE_NUM = "SB";
	public static final String SESSION_PRODUCER_NUM = "PC";
	public static final String SESSION_CONSUMER_NUM = "CC";
	public static final String SESSION_SEND_MESSAGE_NUM = "SMC";
	public static final String SESSION_REC_MESSAGE_NUM = "RMC";
	public static final String PRODUCER_SEND_NUM = "RC";
	public static final String CONSUMER_RECEIVE_NUM = "SC";
	
	
	/**
	 * MonitorImpl用来监控server端的状态<br>
	 * 
	 * 
	 * @param qcf ConnectionFactory 
	 * @throws Exception 
	 */
	public MonitorImpl(ConnectionFactory qcf) throws Exception
	{
		// The factory must produce a ConnectionImpl, or the cast below throws ClassCastException.
		// Every later query travels over this connection's protocol handler.
		connMonitor =  qcf.createConnection();
		handler=(TlqRemoteProtocolHandler) ((ConnectionImpl)connMonitor).getProtocolHandler();
	}
	
	/**
	 * 查看server端监控信息<br>
	 * 
	 * @return Properties 将broker的监控信息存入properties
	 * @throws Exception
	 */
	public Properties lookBrokerInfo() throws Exception
	{
	    MonitorInfo monitorInfo=new MonitorInfo();
	    monitorInfo.setMonitorType(BROKER_INFO);
	    
	    Properties propertyResult=new Properties();
	    // The empty Properties created above is discarded and replaced by whatever the handler
	    // returns.
	    propertyResult=handler.monitor(monitorInfo);
	    
		return propertyResult;
	    
	}
	
	private void lookConnectionInfo() throws Exception
	{
	    handler.getConnectinId();
            lookConnectionInfo(connMonitor);
	}
	
	/**
	 * 查看连接的监控信息<br>
	 * 
	 * @param connection Connection
	 * @return Properties 将conn的监控信息存入properties
	 * @throws Exception
	 */
	public Properties lookConnectionInfo(Connection  connection) throws Exception
	{
	    MonitorInfo monitorInfo=new MonitorInfo();
	    
	    monitorInfo.setMonitorType(CONNECTION_INFO);
	    // The argument must be a ConnectionImpl, because its connectionID field is read directly.
	    monitorInfo.setMonitorObjectID(((ConnectionImpl)connection).connectionID);
	    Properties propertyResult=new Properties();
	    propertyResult=handler.monitor(monitorInfo);
		return propertyResult;
	}
	
	/**
	 * 查看会话的监控信息<br>
	 * 
	 * @param session Session
	 * @return Properties 将session的监控信息存入properties
	 * @throws Exception
	 */
	public Properties lookSessionInfo(Session session) throws Exception
	{
	    // Session id comes from the broker session id, and the connection id is parsed from the
	    // session's toString. For example, text containing "ConnectionID=7," with broker session 3
	    // gives the object id "7:3".
	    String sessionId=String.valueOf(((SessionImpl) session).getBrokerSessionID());
	    String connectionId=getObjectId("ConnectionID=",session.toString());
	    
	    MonitorInfo  monitorInfo=new MonitorInfo();
	    monitorInfo.setMonitorType(SESSION_INFO);
	    monitorInfo.setMonitorObjectID( connectionId+":"+sessionId);
	    Properties propertyResult=new Properties();
	    propertyResult=handler.monitor(monitorInfo);
		return propertyResult;
	}
	
	/**
	 * 查看发送者的监控信息<br>
	 * 
	 * @param producer MessageProducer
	 * @return Properties 将 producer的监控信息存入properties
	 * @throws Exception
	 */
	public Properties lookProducerInfo(MessageProducer producer) throws Exception
	{
	    MessageProducerImpl mpi =(MessageProducerImpl) producer;
	    MonitorInfo cmd=new MonitorInfo();
	    cmd.setMonitorType(PRODUCER_INFO);
	    // All three ids are parsed from the producer's toString. For example "ProducerID=9,
	    // SessionID=3, ConnectionID=7," yields "7:3:9". If any label is missing, getObjectId
	    // throws.
	    String allString=mpi.toString();
	    String producerId=getObjectId("ProducerID=",allString);
	    String sessionId=getObjectId("SessionID=",allString);
	    String connectionId=getObjectId("ConnectionID=",allString);
	    cmd.setMonitorObjectID(connectionId+":"+sessionId+":"+producerId);
	    
	    Properties propertyResult=new Properties();
	    propertyResult=handler.monitor(cmd);
		return propertyResult;
	}
	
	/**
	 * 查看接收者的监控信息<br>
	 * 
	 * @param consumer MessageConsumer
	 * @return Properties 将consumer的监控信息存入properties
	 * @throws Exception
	 */
	public Properties lookConsumerInfo(MessageConsumer consumer) throws Exception
	{
	    // The connection id is parsed from the session's text, the session id comes from the
	    // broker session, and the consumer is identified by its interest id, giving
	    // "connection:session:interest".
	    MessageConsumerImpl mci=(MessageConsumerImpl)consumer;
	    String allString=mci.getSession().toString();
	    long sessionId=mci.getSession().getBrokerSessionID();
	    String connectionId=getObjectId("ConnectionID=",allString);
	    
	    
	    MonitorInfo monitorInfo=new MonitorInfo();
	    monitorInfo.setMonitorType(CONSUMER_INFO);
	    System.out.println(connectionId+":"+sessionId+":"+mci.getInterestId());
	    monitorInfo.setMonitorObjectID(connectionId+":"+sessionId+":"+mci.getInterestId());
	    Properties propertyResult=new Properties();
	    propertyResult=handler.monitor(monitorInfo);
		return propertyResult;
	}
	// extracts the value following "name" up to the next comma in a toString() output
	private String getObjectId(String name , String allString)
	{
	    // split treats name as a regular expression; the labels passed here are only letters and
	    // '='. The value is taken after the first occurrence of the label, up to the next comma,
	    // and trimmed. For example "ConnectionID= 12, SessionID=5" with "ConnectionID=" gives
	    // "12". If the label is absent, or nothing follows it, subString[1] throws
	    // ArrayIndexOutOfBoundsException.
	    String[] subString=allString.split(name);
	    subString=subString[1].split(",");
	    
	    return subString[0].trim();
	}
	/**
	 * @param args
	 */
	public static void main(String[] args)
	{
	
	}
	
	/**
	 * monitor use method<br>
	 * 
	 * @throws Exception
	 */
	public void close() throws Exception
	{
	    // The field is set to null after closing, so a second call does nothing.
	    if(this.connMonitor!=null)
	    {
		connMonitor.close();
		connMonitor=null;
	    }
	}

}
