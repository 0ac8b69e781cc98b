/*
 * Chooses a sender for the next send with the same weighted rotation as the receiver strategy,
 * treating status 2 as usable, and counts how many listed senders have that status.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jms.JMSException;

public class ClusterSenderStrategy {
	
	/**
	 * Copies the elements into a new list in the same order.
	 */
	private static List<Integer> cloneList(List<Integer> ids){
		List<Integer> cloneIds = new ArrayList<Integer>();
		for (int i = 0; i < ids.size(); i++) {
			cloneIds.add(ids.get(i));
		}
		return cloneIds;
	}
	
	public static int getAvailableClusterSenderNum(ClusterId ids, HashMap<Integer, ClusterSender> senders){
		int availableNum = 0;
		List<Integer> usedIds = ids.getCloned();
		for (int i = 0; i < usedIds.size(); i++) {
			int id = usedIds.get(i);
			ClusterSender sender = senders.get(id);
			if(sender != null && sender.getStatus() == 2){
				availableNum = availableNum + 1;
			}
		}
		
		return availableNum;
	}
	
	/**
	 * An empty id list gives null at once. A sender with weight 3 is returned on three calls in a
	 * row; the third call resets its count and moves its id to the end of ClusterId, so the next
	 * call starts with another id.
	 */
	public static ClusterSender getAvailableClusterSender(ClusterId ids, HashMap<Integer, ClusterSender> senders) throws JMSException{
		List<Integer> usedIds = ids.getCloned();
		int maxNum = usedIds.size();
		List<Integer> markedIds = new ArrayList<Integer>();
		while (markedIds.size() < maxNum){
			for (int i = 0; i < usedIds.size(); i++) {
				int id = usedIds.get(i);
				ClusterSender sender = senders.get(id);
				if(sender == null) {
					markedIds.add(usedIds.get(i));
				} else if(sender.getStatus() == 2){
					if(sender.getCurWeight() < sender.getWeight()){
						
						// 当前权重++
						sender.incrCurWeight();
						
						// 若权重策略考虑晚一轮被选择，则做下表调整
						if(sender.getCurWeight() >= sender.getWeight()){
							
							// 从第一轮权重开始
							sender.resetCurWeight();
							ids.moveLast(id);
						}
						return sender;
					} else {
						markedIds.add(usedIds.get(i));
					}
					// Only a sender whose count had already reached its weight gets here; a weight
					// of 0 or less always lands here, so that sender is never returned.
					sender.resetCurWeight();
					ids.moveLast(id);
				} else {
					markedIds.add(usedIds.get(i));
				}
			}
			usedIds.removeAll(markedIds);
		}
		
		return null;
	}

}
