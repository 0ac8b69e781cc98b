package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

/**
 * 封装session使用到的集群id
 */
public class ClusterId {
	private List<Integer> recordIds;
	
	
	public ClusterId() {
		recordIds = new ArrayList<Integer>();
	}
	
	public void add(Integer recordId) {
		synchronized (recordIds) {
			recordIds.add(recordId);
		}
	}
	
	public void moveLast(Integer recordId) {
		synchronized (recordIds) {
			recordIds.remove(recordId);
			recordIds.add(recordId);
		}
	}
	
	public List<Integer> getIds() {
		synchronized (recordIds) {
			return recordIds;
		}
	}
	
	public List<Integer> getCloned() {
		List<Integer> identifyIds = new ArrayList<Integer>();
		synchronized (recordIds) {
			for (int i = 0; i < recordIds.size(); i++) {
				identifyIds.add(recordIds.get(i));
			}
		}
		return identifyIds;
	}
	
	public Integer getAvaiableId() throws JMSException {
		if (recordIds.size() == 0) {
			throw new JMSException("ClusterId not available");
		}
		return recordIds.get(0);
	}

}
