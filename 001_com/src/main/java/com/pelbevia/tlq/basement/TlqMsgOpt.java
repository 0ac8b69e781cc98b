package com.pelbevia.tlq.basement;

/**
 * Options of a JMS kernel request, and on a read the description of what was read
 * (operate type, answer id, consumer, queue, topic).
 */
public class TlqMsgOpt {
    /** answer id: ties a reply to its request; "-100" on a delivered message */
    public String AnsId;
    /** request or reply kind */
    public int OperateType;
    public String QueName;
    public String ConsumerId;
    /** number of messages a consumer asks for */
    public int GetMsgNum;
    public char AckMode;
    public char PubSubScope;
    public String Topic;
    public int MatchOption;
}
