/*
 * Runs one fixed exchange with a LocalBasement. run starts the session on the handle passed to the
 * constructor, checks the shared producer and consumer handles in to queue "lq1", posts a get
 * request (GetMsgNum 10) through the consumer handle, and then writes one message through the
 * producer handle. The handles, the basement and both transaction ids are static, so every
 * instance works on the same state. ProducerBegin saves the id that Jms_Begin leaves on the
 * producer handle, and ProducerCommit and ProducerRollback put that id back first, because other
 * calls on the shared handle can overwrite it.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;

class WriteThread11 implements Runnable
{

    private TlqQCUHdl hdl;
    private TlqId id;
    private TlqQCUHdl writeQcuHdl = new TlqQCUHdl();

    /**
     * Static, so a check-in or transaction id set through one instance is seen by every other
     * instance and thread using these handles.
     */
    public static TlqQCUHdl producerQcuHdl = new TlqQCUHdl();//发送和检入消息的句柄
    public static TlqQCUHdl consumerQcuHdl = new TlqQCUHdl();//接收和检入消息的句柄
    /**
     * Each constructor call replaces this static reference, so all instances use the basement
     * passed to the most recently built one.
     */
    public static LocalBasement basement;
    public static int txid=-1;
    public static int txid1=-1;
    
    /**
     * run checks producerQcuHdl in to the queue before it sends through it here.
     */
    public void ProducerSendMessage(TlqMessage tlqmsg, TlqMsgOpt msgopt) throws Exception
    {
	basement.Jms_Write(id, producerQcuHdl, tlqmsg, msgopt);
    }
    
    public void ConsumerrSendMessage(TlqMessage tlqmsg, TlqMsgOpt msgopt) throws Exception
    {
	basement.Jms_Write(id, consumerQcuHdl, tlqmsg, msgopt);
    }
    
    public void sendMessage(TlqMessage tlqmsg, TlqMsgOpt msgopt) throws Exception
    {
	    basement.Jms_Write(id, writeQcuHdl, tlqmsg, msgopt);
    }
    public WriteThread11(TlqQCUHdl hdl, TlqId id,LocalBasement basement) throws Exception
    {
	    this.hdl = hdl;
	    this.id = id;
            WriteThread11.basement = basement;
    }
    
    public void ProducerCheckin(TlqMsgOpt msgopt) throws Exception
    {
        basement.Jms_CheckIn(id, producerQcuHdl, msgopt);    
    }
    public void CheckOut(TlqMsgOpt msgopt) throws Exception
    {
        basement.Jms_CheckOut(id, producerQcuHdl, msgopt);
    }
    public void Checkin2(TlqMsgOpt msgopt) throws Exception
    {
         basement.Jms_CheckIn(id, consumerQcuHdl, msgopt);
    }

    public void ConsumerCheckin(TlqMsgOpt msgopt) throws Exception
    {
        basement.Jms_CheckIn(id, consumerQcuHdl, msgopt);   
    }
    /**
     * The id is reset to -1 before the call, then read back after Jms_Begin and kept in txid1.
     * ProducerCommit and ProducerRollback need txid1 because the shared handle's id may have
     * changed in the meantime.
     */
    public void ProducerBegin(TlqMsgOpt msgopt) throws Exception
    {

        producerQcuHdl.setTransId(-1);
        basement.Jms_Begin(id, producerQcuHdl, msgopt);
        txid1 = producerQcuHdl.getTransId();
        System.out.println("producer begin txid:"+producerQcuHdl.getTransId());


    }

    public void ConsumerCommit(TlqMsgOpt msgopt) throws Exception
    {
        producerQcuHdl.setTransId(txid);
        basement.Jms_Commit(id, producerQcuHdl, msgopt);

    }

    public void ConsumerRollback(TlqMsgOpt msgopt) throws Exception
    {
        producerQcuHdl.setTransId(txid);
        basement.Jms_Rollback(id, producerQcuHdl, msgopt);

    }

    public void ConsumerBegin(TlqMsgOpt msgopt) throws Exception
    {
        basement.Jms_Begin(id, producerQcuHdl, msgopt);
        System.out.println("cosumser begin txid:"+producerQcuHdl.getTransId());


    }

    /**
     * The saved begin id is written back onto the shared handle first, since a consumer commit or
     * rollback sets txid on this same handle.
     */
    public void ProducerCommit(TlqMsgOpt msgopt) throws Exception
    {
        producerQcuHdl.setTransId(txid1);
        basement.Jms_Commit(id, producerQcuHdl, msgopt);

    }

    public void ProducerRollback(TlqMsgOpt msgopt) throws Exception
    {
        producerQcuHdl.setTransId(txid1);
        basement.Jms_Rollback(id, producerQcuHdl, msgopt);

    }
    /**
     * Each step uses a new TlqMsgOpt with its own id from IdGen11. The steps run in order: start,
     * producer check-in, consumer check-in, get request, send.
     */
    public void run() {
	try {
	    TlqMessage msg = new TlqMessage();
	    String mes = new String("This is a test message");
	    // MsgSize is set from the same byte array length, so the declared size matches the data
	    // that was set.
	    msg.setMsgData("2121312.txt".getBytes());
            msg.setStringProperty("test","test value");
            msg.parsePropertiesByte();
	    msg.MsgSize = "2121312.txt".getBytes().length;
            TlqMsgOpt startopt = new TlqMsgOpt();
            startopt.AnsId = IdGen11.getNextId();

            startopt.OperateType = 44;
            System.out.println("------------------Start  Jms_Start Ansid:"+startopt.AnsId);
            basement.Jms_Start(id,hdl,startopt);

            TlqMsgOpt checkinopt=new TlqMsgOpt();
            checkinopt.QueName="lq1";

            checkinopt.AnsId = IdGen11.getNextId();
            System.out.println("------------------Start  Check in:"+checkinopt.AnsId );
            ProducerCheckin(checkinopt);
            TlqMsgOpt getOpt = new TlqMsgOpt();
            // A new options object is used for the consumer check-in, so the AnsId used by the
            // producer check-in is not reused.
            checkinopt=new TlqMsgOpt();
            checkinopt.QueName="lq1";

              checkinopt.AnsId = IdGen11.getNextId();
            System.out.println("------------------Start  Consumer Check in:"+checkinopt.AnsId );
            ConsumerCheckin(checkinopt);

	    getOpt.OperateType=0;
	    getOpt.AckMode = '\0';
	    getOpt.ConsumerId="1111";
	    getOpt.QueName="lq1";
	    getOpt.GetMsgNum = 10;
            getOpt.AnsId = IdGen11.getNextId();
            System.out.println("------------------Start  Send Get Message "+getOpt.AnsId);
            ConsumerrSendMessage(msg,getOpt);
            TlqMsgOpt msgopt = new TlqMsgOpt();
            msgopt.QueName="lq1";
            msgopt.OperateType=2;
          	  // The loop body runs exactly once, so a single message is written.
          	  for (int i = 0; i < 1; i++) {
          		msgopt.AnsId = IdGen11.getNextId();
                    System.out.println("------------------Start  Send Message Ansid:" + msgopt.AnsId);
                    ProducerSendMessage(msg, msgopt);
}

} catch (Exception e2) {
	    e2.printStackTrace();
	}

	return;
    }
}
