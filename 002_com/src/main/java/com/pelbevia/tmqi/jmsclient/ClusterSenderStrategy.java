/*
 * Picks a sender for a cluster key by the same weighted round robin used for receivers: a sender
 * is returned up to its weight times in a row, then its counter resets and key.moveLast moves it
 * last. Status 2 counts as connected, as the inline comments say.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jms.JMSException;

/**
 * 发送器选择策略，默认使用按权重的轮询（ROUNDROBIN）
 *
 */
public class ClusterSenderStrategy {
	private static List<Integer> cloneList(List<Integer> list) {
		// Builds a fresh ArrayList element by element, so later changes to the copy leave the
		// source list untouched.
		List<Integer> cloned = new ArrayList<Integer>();
		for (int i = 0; i < list.size(); i ++) {
			cloned.add(list.get(i));
		}
		
		return cloned;
	}
	
	public static int getAvailableClusterSenderNum(ClusterId key, HashMap<Integer, ClusterSender> senders) {
		int num = 0;
		List<Integer> maps = key.getCloned();
		
		for (int i = 0; i < maps.size(); i ++) {
			ClusterSender sender = senders.get(maps.get(i));
			if (sender != null && sender.getStatus() == 2) // 已连接
				num ++;
		}
		
		return num;
	}
	
	public static ClusterSender getAvailableClusterSender(ClusterId key, HashMap<Integer, ClusterSender> senders) throws JMSException {
		List<Integer> maps = key.getCloned();
		
		int availNum = maps.size();
		List<Integer> flagList = new ArrayList<Integer>();
		// Example with order [S1,S2], both weight 1: the first call returns S1, resets it and
		// moves it last; the next call starts from S2. Missing or unconnected senders are flagged,
		// and when all are flagged null is returned.
		while (flagList.size() < availNum) {
			for (int i = 0; i < maps.size(); i++) {
				int id = maps.get(i);
				ClusterSender sender = senders.get(id);
				if (sender == null) {
					flagList.add(maps.get(i));
					continue;
				}

				if (sender.getStatus() != 2) { // 未连接
					flagList.add(maps.get(i));
					continue;
				}
			
				if (sender.getCurWeight() < sender.getWeight()) { // 权重未达到
					sender.incrCurWeight();
					
					// 权重已达到最大值，累计次数清零，移到列表末端
					if (sender.getCurWeight() >= sender.getWeight()) {
						sender.resetCurWeight();
						key.moveLast(id);
					}

					return sender;
				}	
				else {
					flagList.add(maps.get(i));
					sender.resetCurWeight();
					key.moveLast(id);
				}
			}
			
			// Removing flagged ids keeps the next pass from revisiting them.
			maps.removeAll(flagList);
		}

		return null;
	}
}
