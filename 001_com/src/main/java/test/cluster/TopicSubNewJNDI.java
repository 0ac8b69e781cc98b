/*
 * A console subscriber that connects through JmsContextFactory to a remote naming server at a
 * fixed local address, looks up a topic connection factory and the topic MyTopic, and subscribes
 * without transactions. It polls once a second, without end, printing the text of each text
 * message or a notice for any other kind. Only an exception leaves the loop, after which the
 * session and then the connection are closed.
 */
package test.cluster;

import java.util.Properties;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

public class TopicSubNewJNDI {

    // 远程连接主题工厂类名
    public static final String tcf = "pelbevia.jms.jndi.JmsContextFactory";
    // 远程连接主题工厂地址
    public static final String remoteURL = "tlq://127.0.0.1:10024";
    // 远程连接主题工厂对象名
    public static final String remoteFactory = "RemoteTopicConnectionFactory";

    public static void main(String args[]) {

        TopicConnectionFactory topicCF = null;
        TopicConnection conn = null;
        TopicSession session = null;
        Topic topic = null;
        try {
        	
        	Properties prop = new Properties();
        	prop.put("java.naming.factory.initial", tcf);
        	prop.put("java.naming.provider.url", remoteURL);
            Context ctx = new InitialContext(prop);
            
            // 获取远程连接主题工厂
            topicCF = (TopicConnectionFactory) ctx.lookup(remoteFactory);            
            // Both names must match objects bound on the naming server, otherwise lookup throws
            // and the program goes to the catch block.
            topic = (Topic) ctx.lookup("MyTopic"); 

            conn = topicCF.createTopicConnection();
            // The connection is started before receiving, since a stopped connection delivers no
            // messages.
            conn.start();
            session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = session.createSubscriber(topic);
            while (true)
            {
	            // Waits up to 1000 ms and returns null on timeout, so an idle topic prints "no
	            // msg!" about once a second.
	            Message msg = subscriber.receive(1000);
	            if (msg != null)
	            {
		            if(msg instanceof TextMessage)
		            {
		            	TextMessage textMsg = (TextMessage)msg;
		            	System.out.println("subscriber txt=:" + textMsg.getText());
		            }
		            else
		            {
		            	System.out.println("subscriber txt.");
		            }	            	
	            }
	            else
	            	System.out.println("no msg!");
            }
        } catch (Exception jmse) {
            System.out.println("Exception oxxurred :"+jmse.toString());
            jmse.printStackTrace();
        } finally {
            // The session is closed before its connection; a failure in either prints a message
            // and the stack trace.
            try {
                if (session != null)
                    session.close();
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            	System.out.println("\ufffd\u02f3\ufffd\u02b1\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                e.printStackTrace();
            }
        }

    }
}
