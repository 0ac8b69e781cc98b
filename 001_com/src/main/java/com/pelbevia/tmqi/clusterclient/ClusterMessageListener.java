/*
 * Routes each delivered message. With priority enabled, the message is offered to the support's
 * shared recvMessagePriorityQueue; otherwise it goes straight to the application listener.
 */
package com.pelbevia.tmqi.clusterclient;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import javax.jms.Message;
import javax.jms.MessageListener;

public class ClusterMessageListener implements MessageListener {
    Logger logger = LoggerFactory.getLogger(ClusterMessageListener.class);
    MessageListener applicationListener = null;
     
     private boolean usePriority;
     private ClusterQueueSupport support;
     public ClusterMessageListener(MessageListener listener, ClusterQueueSupport support, boolean usePriority){
         this.applicationListener = listener;
         this.usePriority = usePriority;
         this.support = support;
         
     }

    /**
     * With usePriority set, the application listener is not called from here at all.
     */
    public void onMessage(Message message) {
        if (usePriority) {
        	support.recvMessagePriorityQueue.offer(message);
        }else{
        	applicationListener.onMessage(message);
        } 

    }
}
