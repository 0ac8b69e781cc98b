/*
 * Keeps an ordered list of record ids whose head is the one handed out; from [1, 2, 3],
 * moveLast(1) gives [2, 3, 1] and getAvaiableId then returns 2.
 */
package com.pelbevia.tmqi.jmsclient;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

public class ClusterId {

	private List<Integer> recordIds = new ArrayList<Integer>();

	public void add(Integer id) {
		synchronized(recordIds) {
			recordIds.add(id);
		}
	}
	
	public void moveLast(Integer id) {
		synchronized(recordIds) {
			// An Integer argument selects remove(Object), dropping the first equal entry; an
			// absent id is simply appended.
			recordIds.remove(id);
			recordIds.add(id);
		}
	}

	public List<Integer> getIds() {
		synchronized(recordIds) {
			return recordIds;
		}
	}
	
	public List<Integer> getCloned() {
		List<Integer> out = new ArrayList<Integer>();
		synchronized(recordIds) {
			for (int i=0; i < recordIds.size(); i++)
				out.add(recordIds.get(i));
		}
		return out;
	}
	
	public Integer getAvaiableId() throws JMSException {
		if (recordIds.size() == 0) {
			throw new JMSException("ClusterId not available");
		}
		return recordIds.get(0);
	}
	

}
