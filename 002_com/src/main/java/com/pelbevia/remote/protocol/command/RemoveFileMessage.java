/*
 * Request to remove a temporary file message, carrying a prepared byte payload, a force flag and
 * the producer's ID, and tagged with type 119. It implements DataStructure directly instead of
 * extending BaseCommand.
 */
package com.pelbevia.remote.protocol.command;

/**
 * 封装用于删除临时文件消息的类
 *
 */
public class RemoveFileMessage implements DataStructure {
    /**
     * 类型标志
     */
    public static final byte DATA_STRUCTURE_TYPE = 119;

    /**
     * 封装好的请求数据
     */
    protected byte[] byteValue;
    /**
     * 删除消息时是否需要持久化
     */
    protected boolean isForce;

    /**
     * 客户端的生成者ID
     */
    protected ProducerId producerId;
    //////////////////访问和更改数据的方法
    public byte[] getByteValue() {
        // Returns the stored array itself, so changes made by the caller alter this object's
        // payload.
        return byteValue;
    }
    public void setByteValue(byte[] byteValue) {
        // Stores the caller's array by reference, without copying it.
        this.byteValue = byteValue;
    }
    public boolean isForce() {
        return isForce;
    }
    public void setForce(boolean isForce) {
        this.isForce = isForce;
    }
    public ProducerId getProducerId() {
        return producerId;
    }
    public void setProducerId(ProducerId producerId) {
        this.producerId = producerId;
    }



    @Override
    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public boolean isMarshallAware() {
        // Always false for this type.
        return false;
    }

}
