/*
 * Command that deletes a named subscription, identified by a client ID together with a
 * subscription name, and tagged with type 9.
 */
package com.pelbevia.remote.protocol.command;

/**
 * 封装用于删除具名订阅信息的类
 *
 */
public class RemoveSubscriptionInfo extends BaseCommand {

    /**
     * 类型标志
     */
    public static final byte DATA_STRUCTURE_TYPE = 9;

    /**
     * 删除该删除订阅一方的客户端ID
     */
    protected String clientId;

    /**
     * 该客户端中的待删除的订阅的名称
     */
    protected String subName;
    //////////////////访问和更改数据的方法

    public String getClientId() {
        return clientId;
    }
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    public String getSubName() {
        return subName;
    }
    public void setSubName(String subName) {
        // The name is looked up within the client given by clientId, so both fields must be set.
        this.subName = subName;
    }
    @Override
    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

}
