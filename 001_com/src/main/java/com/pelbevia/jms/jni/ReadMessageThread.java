/*
 * Runnable that reads from one connection in an endless loop using Jms_Read with mode 1. For each
 * read it parses the properties, then prints the answer id, body, operation type, consumer id, the
 * "test" string property and the message id. Each reply with AnsId "-100" and OperateType 1
 * increments i, so i counts delivered messages. Exceptions are printed and reading continues.
 */
package com.pelbevia.jms.jni;

import com.pelbevia.tlq.basement.LocalBasement;

class ReadMessageThread implements Runnable
{
    private TlqQCUHdl hdl;
    private TlqId id;
    private LocalBasement basement;
    private TlqMessage tlqmsg0 = new TlqMessage();
    private TlqMsgOpt msgopt0 = new TlqMsgOpt();
    int i = 0;
    public void run()
    {
        System.out.print("start message read");
        while(true)
        {
            try{
                msgopt0.OperateType = 0;
                System.out.println("-------**************Start  message Jms_Read id:"+id);
                int ret0 = basement.Jms_Read(this.id, this.hdl, this.tlqmsg0, this.msgopt0, 1);

                // Properties are parsed before getStringProperty is called below, so the "test"
                // value comes from this read.
                this.tlqmsg0.parseProperties();
                System.out.println("Recive message:: Ansid:"+this.msgopt0.AnsId+"/" +
                        "msgcontent:"+ new String(tlqmsg0.getMsgData())+"/" +
                        "operType" + this.msgopt0.OperateType + "/"+
                        "return value:"+ret0 +"/consuemrid:"+msgopt0.ConsumerId+
                        "test property:"+tlqmsg0.getStringProperty("test"));

                System.out.println("===============================Jms_Read msgid is"+tlqmsg0.getMsgId()+"");
                if(msgopt0.AnsId.equals("-100") && msgopt0.OperateType ==1)
                {
                     ++i;
                     System.out.println("++++RECEIVE MSG: "+i);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }
    public ReadMessageThread(TlqQCUHdl hdl,TlqId id,LocalBasement basement){

        this.hdl = hdl;
        this.id = id;
        this.basement = basement;
    }
}
