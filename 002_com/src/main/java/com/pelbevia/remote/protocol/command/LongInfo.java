/*
 * Wraps a single long as a protocol data structure tagged with type 2.
 */
package com.pelbevia.remote.protocol.command;

/**
 * 表示超大int数的信息
 */
public class LongInfo implements DataStructure {

    /**
     * 数据结构类型标志
     */
    public static final byte DATA_STRUCTURE_TYPE = 2;
    /**
     * 该数值的信息
     */
    protected long info;


    @Override
    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    /**
     * 带参构造函数
     */
    public LongInfo(long info) {
        this.info = info;
    }

    /**
     * 无参构造函数
     */
    public LongInfo() {
    }

    public boolean isMarshallAware() {
        return false;
    }

    public long getInfo() {
        // Returns zero when the object is built with the no-argument constructor and never set.
        return info;
    }

    public void setInfo(long info) {
        this.info = info;
    }

    //返回该信息的字符串形式
    public String toString() {
        // Returns only the decimal digits, so 42 becomes "42", with no type or field name.
        return String.valueOf(info);
    }
}
