/*
 * Command carrying a client ID string and an operation code to apply to it, tagged with type 104
 * for marshalling.
 */
package com.pelbevia.remote.protocol.command;

public class ClientIdInfo extends BaseCommand {

    /**
     * 数据类型标志位，用于序列化和反序列化
     */
    public static final byte DATA_STRUCTURE_TYPE = 104;

    /**
     * clientID操作类型
     */
    protected short clientOperate;

    /**
     * clientID内容
     */
    protected String value;

    ///////////客户端标志状态
    /**
     * 创建ClientID
     */
    public static final short CREATE = 1;

    //////////////访问和更改数据的方法

    public short getClientOperate() {
        return clientOperate;
    }

    public void setClientOperate(short clientOperate) {
        // CREATE is the only operation constant defined here, and the setter accepts any short.
        this.clientOperate = clientOperate;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    /**
     * 用于序列化和反序列化
     */
    @Override
    public byte getDataStructureType() {
        // The marshalling layer uses this tag, 104, to identify the class.
        return DATA_STRUCTURE_TYPE;
    }


}
