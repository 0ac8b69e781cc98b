/*
 * Picks cluster member connection keys in turn from okConnecKeys, the cached keys whose state in
 * the shared clusterConectionMemberStates map is "1". getNextconnkey refills that cache through
 * syn_connectionKey_State when needed, then walks it cyclically with lastseq. It drops members
 * whose state check fails after marking them for reconnect, and it passes over members with a
 * positive ignore count set by setIgnoreTimes. Keys take the form clientID_url_seq, which
 * GetUrlFromConnectionKey splits back apart.
 */
package com.pelbevia.tmqi.jmscluster_v2;

import com.pelbevia.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;

/** 
 * 每次递增连接，进行内部轮序处理，如果发现异常做轮序.
 */ 
public class ConntionMemberKey {
	private String clusterConnClientID;
	private List urls;
	private  ConcurrentHashMap ignoreTimesForMembers = new ConcurrentHashMap();
	private String url;
	private int seq=0;
	private int  MAX_SEQ;
	private int urlsindx =0;
	private  ConcurrentHashMap clusterConectionMemberStates;
	public static  int NORMOR_IGNORETIMES =5;
	private  List okConnecKeys= new ArrayList();
	private long updatetime=0;
	private int lastseq=-1;//第一次取时直接取连接表中的第一个,如果用完那就只取一次同步后的第一个.
	private long UPTIME_INTERVAL =30*1000;
	public ConntionMemberKey( ConcurrentHashMap clusterConectionMemberStates,String clusterConnClientID,List urls,int maxseq){
		this.clusterConectionMemberStates = clusterConectionMemberStates;
		this.clusterConnClientID = clusterConnClientID;
		this.urls = urls;
		MAX_SEQ =maxseq;
	}
	/**
	 * Also overwrites the url and seq fields as a side effect; ("c1", "u", 2) gives "c1_u_2".
	 */
	public String getMyKey(String url,int seq){
		this.clusterConnClientID=this.clusterConnClientID;
		this.url = url;
		this.seq = seq;
		String key = this.clusterConnClientID+ "_"+ url+"_"+seq;
		return key;
	}
	String getconnkey() {
		// With no cached key or no pick yet, falls back to the first url with seq 0.
		if (okConnecKeys.size() == 0 || lastseq < 0) {
			 return clusterConnClientID+"_"+urls.get(0)+"_"+0;
		}
		return (String)okConnecKeys.get(lastseq);
	
	}
	 String getNextconnkey() throws JMSException {
		int urlssize = this.urls.size();
		long now = System.currentTimeMillis();
		 // Refills the cache only when its size differs from the url count and it is either empty,
		 // has one key with updatetime over UPTIME_INTERVAL ago, or has several with updatetime
		 // over ten intervals ago.
		 if (okConnecKeys.size() != urlssize && 
				 (okConnecKeys.size() == 0 
				   || (okConnecKeys.size() ==1 && now-updatetime>this.UPTIME_INTERVAL)
				   || ((okConnecKeys.size() >1 && now-updatetime >10*this.UPTIME_INTERVAL )) )){
			 syn_connectionKey_State();
		 }
		 String old_key=null;
		 int find_num=0;
		 while(  find_num < okConnecKeys.size()){
			 find_num++;
			 // Wraps lastseq to the list start; with three keys and lastseq 2, the next index is
			 // 0.
			 if(lastseq < -1 || lastseq+1 >= okConnecKeys.size() )
			   lastseq = -1;
			 lastseq++;
			 String key =(String) okConnecKeys.get(lastseq);
			 boolean connstate =ClusConnection.checkConntionMemberStateOK(clusterConectionMemberStates, key);
			 if (connstate == true) {
				// getconnkey returns the key just read, so this decrements that member's ignore
				// count and skips it while the count was positive.
				if(this.subIgnoreTimes(getconnkey()) == true) {
					old_key =key;
					continue;
				}
				return key;
			 }
			 else {
				ClusConnection.setConntionMemberStateRecon(clusterConectionMemberStates, key);
				// Undoing both counters makes the key shifted into this slot the next one checked;
				// with [a,b,c] and b failing, lastseq returns to 0 and c is read next.
				okConnecKeys.remove(lastseq);		
				lastseq--;
				find_num--;
			 }
		 }
		 // every live member is being ignored: reset the counters and use the last one
		 if(old_key != null) {
			 this.ignoreTimesForMembers.clear();
			 return old_key;
		 }
		 else
			 throw new JMSException("all connection broker,pleas re conn again.");
	
	}
	 
	String getNextconnkeyForConsumer_bak() {
		int loopconut = this.urls.size();
		while (loopconut > 0) {
			// Steps through urls, then seq up to MAX_SEQ-1; with two urls and MAX_SEQ 2 it cycles
			// (0,0),(1,0),(0,1),(1,1),(0,0).
			if (this.urlsindx  < this.urls.size()-1) {
				this.urlsindx++;
			} else {
				if (this.seq < MAX_SEQ - 1) {
					this.urlsindx = 0;
					this.seq++;
				} else {
					this.urlsindx =0;
					this.seq = 0;
				}
			}
			this.url = (String) urls.get(urlsindx);
			boolean connstate = ClusConnection.checkConntionMemberStateOK(this.clusterConectionMemberStates, this.getconnkey());
			if(connstate==true) {
				if(this.subIgnoreTimes(getconnkey())==true) {
					loopconut--;
					continue;
				}else 
					break;
			}
			loopconut--;
		}
		String key =this.clusterConnClientID+ "_"+ url+"_"+seq;
		return key;
	}
	void setIgnoreTimes(String key,int times) {
		this.ignoreTimesForMembers.put(key,times);
	}
	boolean subIgnoreTimes(String key) {
		int mytimses=0;
		if(this.ignoreTimesForMembers.get(key)==null )
			return false;
		else {
		    
			mytimses = (int) ignoreTimesForMembers.get(key);
		}
	    // Setting a count of 2 gives true, true, then false with the entry removed; an absent key
	    // gives false.
	    if(mytimses > 0){
	        mytimses--; 
		    this.ignoreTimesForMembers.put(key,mytimses);
	        return true;	
    	}
	    else {
	    	this.ignoreTimesForMembers.remove(key);
	    	return false;
	    }
	}
	public static String GetUrlFromConnectionKey(String connectionKey)
	{
		String url = null;
		if (connectionKey == null
				|| !connectionKey.contains("_")) {
			return null;
		}
		String[] key_split = connectionKey.split("_");
		// A client ID or url containing "_" yields more than three parts, so the result is null.
		if(key_split.length != 3)
			return null;
		url =key_split[1];
		return url;
	}
	private void syn_connectionKey_State(){
		// Order follows the map's iteration; any state other than "1" leaves the key out.
		okConnecKeys.clear();
		//遍历Hash表
		Iterator  conn_key_it = clusterConectionMemberStates.keySet().iterator();
		String conn_key,state;
		while(conn_key_it.hasNext()){
			//获取Hash表内的key
			conn_key = (String) conn_key_it.next();
			//通过key获取状态
			 state = (String) clusterConectionMemberStates.get(conn_key);
			
			//如果状态为1，加入到数组中.
			if(state.equals("1")){
				okConnecKeys.add(conn_key);
			}
			
		}
	}

}
