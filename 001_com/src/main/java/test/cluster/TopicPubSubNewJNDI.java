/*
 * Publishes one fixed text message to a topic in an endless loop over a non-transacted topic
 * session, printing a line before and after each publish. The loop stops only when an exception is
 * thrown; the catch prints it, and the finally block closes the session and then the connection.
 */
package test.cluster;

import java.util.Properties;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

public class TopicPubSubNewJNDI {
	public static final String tcf = "pelbevia.jms.jndi.JmsContextFactory";
	public static final String remoteURL = "tlq://127.0.0.1:10024";
	public static final String remoteFactory = "RemoteTopicConnectionFactory";
	public static void main(String[] args) {
		TopicConnectionFactory TopicCF = null;
		TopicConnection conn = null;
		TopicSession session = null;
		Topic topic = null;
		int MAX_SEND = 10000;
		try{
			Properties prop = new Properties();
			prop.put(Context.INITIAL_CONTEXT_FACTORY, tcf);
			prop.put(Context.PROVIDER_URL, remoteURL);
			Context ctx = new InitialContext(prop);
			TopicCF = (TopicConnectionFactory) ctx.lookup(remoteFactory);
			// The factory and the topic are both resolved by JNDI name through the context built
			// from tcf and remoteURL.
			topic = (Topic) ctx.lookup("MyTopic");
			conn = TopicCF.createTopicConnection();
			conn.start();
			session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicPublisher publisher = session.createPublisher(topic);
			
			// The message is built once, and the same object is published on every pass.
			TextMessage message = session.createTextMessage();
			message.setText("TopicPubSubJNDI Message");
			while(true){
				System.out.println("pub msg begain...");
				publisher.publish(message);
				System.out.println("pub msg  end!!...");
			}
		}catch(Exception jmse) {
			System.out.println("Exception oxxurred :"+jmse.toString());
			jmse.printStackTrace();
		}
		finally {
			try {
				if(session != null ){
					session.close();
				}
				if(conn != null ){
					conn.close();
				}
			} catch (Exception e) {
				System.out.println("\ufffd\u02f3\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
				e.printStackTrace();
			}
		}
	}
}
