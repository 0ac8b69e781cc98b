/*
 * Picks a connected receiver for a cluster key by weighted round robin. A receiver is returned up
 * to its weight times in a row; then its counter resets and key.moveLast sends it to the back of
 * the key's order. It also counts how many of the key's receivers are connected.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jms.JMSException;

/**
 * 接收器选择策略，默认使用按权重的轮询（ROUNDROBIN）
 */

public class ClusterReceiverStrategy {
	public static int getAvailableClusterReceiverNum(ClusterId key, HashMap<Integer, ClusterReceiver> receivers) {
		int num = 0;
		List<Integer> maps = key.getCloned();
		
		for (int i = 0; i < maps.size(); i ++) {
			ClusterReceiver receiver = receivers.get(maps.get(i));
			if (receiver != null && receiver.getStatus() == ClusterReceiver.CONNECTED)
				num ++;
		}
		
		return num;
	}
	
	public static ClusterReceiver getAvailableClusterReceiver(ClusterId key, HashMap<Integer, ClusterReceiver> receivers) throws JMSException {
		List<Integer> maps = key.getCloned();
		
		int availNum = maps.size();
		List<Integer> flagList = new ArrayList<Integer>();
		// Example with order [A,B], A weight 2 and B weight 1: call one returns A (cur 1); call
		// two returns A, resets it and moves it last, leaving [B,A]; call three returns B. A
		// receiver whose curWeight already meets its weight, including any with weight 0 or less,
		// is reset, moved last and skipped.
		while (flagList.size() < availNum) {
			for (int i = 0; i < maps.size(); i++) {
				int id = maps.get(i);
				ClusterReceiver receiver = receivers.get(id);
				if (receiver == null) {
					flagList.add(maps.get(i));
					continue;
				}

				if (receiver.getStatus() != ClusterReceiver.CONNECTED) {
					flagList.add(maps.get(i));
					continue;
				}
			
				if (receiver.getCurWeight() < receiver.getWeight()) { // 权重未达到
					receiver.incrCurWeight();
					
					// 权重已达到最大值，累计次数清零，移到列表末端
					if (receiver.getCurWeight() >= receiver.getWeight()) {
						receiver.resetCurWeight();
						key.moveLast(id);
					}

					return receiver;
				}	
				else {
					flagList.add(maps.get(i));
					receiver.resetCurWeight();
					key.moveLast(id);
				}
			}
			
			// Flagged ids drop out of later passes; once every id has been flagged the loop ends
			// and null is returned.
			maps.removeAll(flagList);
		}

		return null;
	}
}
