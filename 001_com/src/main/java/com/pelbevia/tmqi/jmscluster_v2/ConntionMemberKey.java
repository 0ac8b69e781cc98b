/*
 * Chooses cluster connection keys of the form clientID_url_seq. The shared
 * clusterConectionMemberStates map holds a state string per key, and state "1" marks a key for the
 * okConnecKeys cache. getNextconnkey refreshes that cache when it is empty or stale and walks it
 * round-robin from lastseq. A member that fails ClusConnection's check is marked for reconnect and
 * dropped from the cache. ignoreTimesForMembers lets callers skip a member for a set number of
 * picks.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;

public class ConntionMemberKey {

	private String clusterConnClientID;
	private List urls;
	private ConcurrentHashMap ignoreTimesForMembers = new ConcurrentHashMap();
	private String url;
	private int seq = 0;
	private int MAX_SEQ;
	private int urlsindx = 0;
	private ConcurrentHashMap clusterConectionMemberStates;
	public static int NORMOR_IGNORETIMES = 5;
	
	private List okConnecKeys = new ArrayList();
	private long updatetime = 0L;
	private int lastseq = -1;
	/**
	 * 30 seconds. A cache with one key is rebuilt after this interval, and one with several keys
	 * after ten times it.
	 */
	private long UPTIME_INTERVAL = 30*1000L;

	public ConntionMemberKey(ConcurrentHashMap clusterConectionMemberStates,
			String clusterConnClientID, List urls,int maxseq) {
		super();
		this.clusterConectionMemberStates = clusterConectionMemberStates;
		this.clusterConnClientID = clusterConnClientID;
		this.urls = urls;
	        this.MAX_SEQ = maxseq;
	}

	public String getMyKey(String url, int seq) {
		this.clusterConnClientID = clusterConnClientID;
		// Also overwrites the url and seq fields, which getNextconnkeyForConsumer_bak uses as its
		// cursor.
		this.url = url;
		this.seq = seq;
		String key = clusterConnClientID + "_" + url + "_" + seq;
		return key;
	}

	String getconnkey() {
		// Before any key has been picked, this falls back to the first url with seq 0.
		if (okConnecKeys.size() == 0 || lastseq < 0)
			return clusterConnClientID + "_" + urls.get(0) + "_" + 0;
		else
			return (String) okConnecKeys.get(lastseq);
	}

	String getNextconnkey() throws JMSException {
		int loopconut = 0 ,find_num = 0;
		loopconut = urls.size();
		// Used by the refresh test below. The test is skipped when the cache holds as many keys as
		// there are urls. Otherwise the cache is rebuilt when it is empty, when it holds one key
		// and now - updatetime exceeds 30 s, or when it holds several and the gap exceeds 300 s.
		long now = System.currentTimeMillis();
		String bak_key = null;
		
		//update okkeys.
		if (okConnecKeys.size()!=urls.size())
			if (okConnecKeys.size() == 0 || (okConnecKeys.size() == 1
					&& (now - updatetime) > UPTIME_INTERVAL)
					||okConnecKeys.size() > 1 
					&& (now - updatetime) > 10*UPTIME_INTERVAL)
			syn_connectionKey_State();

		while (find_num < okConnecKeys.size()) {
			find_num++;
			// Wraps the cursor. With 3 cached keys and lastseq 2, it resets to -1 and the
			// increment makes it 0.
			if (lastseq < -1 || lastseq + 1 >= okConnecKeys.size())
				lastseq = -1;
			lastseq++;
			
			String key = (String) okConnecKeys.get(lastseq);			
			boolean connstate = ClusConnection.checkConntionMemberStateOK(
					clusterConectionMemberStates, key);
			// getconnkey() yields this same key because lastseq now points at it. A healthy member
			// with a pending ignore count uses up one count and is kept as a fallback.
			if (connstate && !subIgnoreTimes(getconnkey())) {
				return key;
			} else if (!connstate) {
				ClusConnection.setConntionMemberStateRecon(clusterConectionMemberStates, key);
				// Decrementing lastseq and find_num after the removal keeps the scan from skipping
				// the entry that shifted into this slot.
				okConnecKeys.remove(lastseq);
				lastseq--;
				find_num--;
			} else {
				bak_key = key;
			}
		}
		if (bak_key != null)
		{
			// Every healthy member was being ignored, so all counts are reset and the last of them
			// is used.
			ignoreTimesForMembers.clear();
			return bak_key;
		}
		// Reached when the cache is empty or every cached member failed its state check.
		throw new JMSException("all connection broker,pleas re conn again.");
	}

	String getNextconnkeyForConsumer_bak() {
		int loopconut = 0;
		loopconut = urls.size();
		while (loopconut > 0) {
			loopconut--;
			// Steps through urls and then seq. With 2 urls and MAX_SEQ 2, starting at (0,0), it
			// visits (1,0), (0,1), (1,1), (0,0). If no member passes, it returns the last position
			// visited.
			if (urlsindx < urls.size() - 1)
				urlsindx++;
			else if (seq < MAX_SEQ - 1) {
				urlsindx = 0;
				seq++;
			} else {
				urlsindx = 0;
				seq = 0;
			}
			url = (String) urls.get(urlsindx);
			boolean connstate = ClusConnection.checkConntionMemberStateOK(
					clusterConectionMemberStates, getconnkey());
			if (connstate && !subIgnoreTimes(getconnkey()))
				break;
		}

		String key = clusterConnClientID + "_" + url + "_" + seq;
		return key;
	}

	void setIgnoreTimes(String key, int times) {
		ignoreTimesForMembers.put(key, times);
	}

	/**
	 * Returns true and decrements while the count is positive, then removes the entry and returns
	 * false. For example, after setting 2 it answers true, true, false.
	 */
	boolean subIgnoreTimes(String key) {
		int mytimses = 0;
		if (ignoreTimesForMembers.get(key) != null) {
			mytimses = ((Integer) ignoreTimesForMembers.get(key)).intValue();
			if (mytimses > 0) {
				mytimses--;
				ignoreTimesForMembers.put(key, Integer.valueOf(mytimses));
				return true;
			} else { // mytimses <= 0
				ignoreTimesForMembers.remove(key);
				return false;
			}
		} else
			return false;
	}

	public static String GetUrlFromConnectionKey(String connectionKey) {
		String url = null;
		if (connectionKey == null || !connectionKey.contains("_"))
			return null;
		String[] key_split = connectionKey.split("_");
		// A url that itself contains "_" splits into more than three parts and yields null.
		if (key_split.length != 3)
			return null;
		return key_split[1];
	}

	private void syn_connectionKey_State() {
		/*
		 * Rebuild okConnecKeys from the keys whose member state is "1".
		 */
		okConnecKeys.clear();
		Iterator conn_key_it = clusterConectionMemberStates.keySet().iterator();
		while (conn_key_it.hasNext()) {
			String conn_key = (String) conn_key_it.next();
			String state = (String) clusterConectionMemberStates.get(conn_key);
			if (state.equals("1")) {
				okConnecKeys.add(conn_key);
			}
		}

	}
}
