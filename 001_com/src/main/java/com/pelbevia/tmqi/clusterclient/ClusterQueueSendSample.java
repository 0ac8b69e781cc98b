/*
 * Sample sender that looks up cluster queue "cq1" at the URL in system property tlq.sample.url or
 * a default, then creates the support, its connection and a producer. It sends a fixed text
 * payload in a long loop, printing the counter, and sleeps five minutes before closing the
 * support.
 */
package com.pelbevia.tmqi.clusterclient;

import javax.naming.NamingException;

public class ClusterQueueSendSample {

	public static void main(String[] argv) {
		String jndiUrl = System.getProperty("tlq.sample.url", "tlkq://203.0.113.10:10024");
		String queueName = "cq1";
		try {
			ClusterQueue clusterQueue = ClusterQueueSupport.lookupClusterQueue(
					jndiUrl, queueName);
			ClusterQueueSupport support = ClusterQueueSupport
					.createSupport(clusterQueue);
			support.createConnection();
			ClusterQueueProducer prodcuer = support
					.createClusterQueueProducer();
			for (int i = 0; i < 2000000000; i++) {
				prodcuer.send("test message".getBytes());
				System.out.println("send : " + i);
			}
			Thread.sleep(300000);
			support.close();

		} catch (NamingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
