/*
 * Picks among cluster receivers in the order held by ClusterId, giving each CONNECTED receiver up
 * to its weight in consecutive picks before rotating it to the end of that order; the counting
 * method uses the same connected test.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jms.JMSException;

public class ClusterReceiverStrategy {
	public static int getAvailableClusterReceiverNum(ClusterId ids, HashMap<Integer, ClusterReceiver> receivers){
		int availableNum = 0;
		List<Integer> usedIds = ids.getCloned();
		for (int i = 0; i < usedIds.size(); i++) {
			int id = usedIds.get(i);
			ClusterReceiver receiver = receivers.get(id);
			if(receiver != null && receiver.getStatus() == ClusterReceiver.CONNECTED){
				availableNum = availableNum + 1;
			}
		}
		
		return availableNum;
	}
	
	/**
	 * Each pass marks ids that are missing, not CONNECTED, or have used up their weight, so the
	 * loop ends once a receiver is returned or every id is marked, and then yields null. Example:
	 * with weight 2 and curWeight 0, curWeight becomes 1 and the receiver is picked; on the next
	 * call it reaches 2, resets to 0, the id moves last, and it is picked again.
	 */
	public static ClusterReceiver getAvailableClusterReceiver(ClusterId ids, HashMap<Integer, ClusterReceiver> receivers) throws JMSException{
		List<Integer> usedIds = ids.getCloned();
		int maxNum = usedIds.size();
		List<Integer> markedIds = new ArrayList<Integer>();
		
		while (markedIds.size() < maxNum){
			for (int i = 0; i < usedIds.size(); i++) {
				int id = usedIds.get(i);
				ClusterReceiver receiver = receivers.get(id);
				if(receiver == null){
					markedIds.add(usedIds.get(i));
				}else if(receiver.getStatus() == ClusterReceiver.CONNECTED){
					
					// 若当前连接的当前权重小于设置的权重
					if(receiver.getCurWeight() < receiver.getWeight()){
						
						// 当前权重++
						receiver.incrCurWeight();
						
						// 若权重策略考虑晚一轮被选择，则做下表调整
						if(receiver.getCurWeight() >= receiver.getWeight()){
							
							// 从第一轮权重开始
							receiver.resetCurWeight();
							ids.moveLast(id);
						}
						return receiver;
					}else{
						markedIds.add(usedIds.get(i));
					}
					
					// 以下两行代码与上面这段if代码同步 
					receiver.resetCurWeight();
					ids.moveLast(id);
				}else{
					markedIds.add(usedIds.get(i));
				}
			}
			usedIds.removeAll(markedIds);
		}		
		
		return null;
	}

}
