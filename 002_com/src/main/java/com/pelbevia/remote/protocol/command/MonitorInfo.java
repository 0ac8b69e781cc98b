/*
 * Query command used by the monitoring code: a numeric type chooses what to inspect and an object
 * ID names which item, tagged with type 87.
 */
package com.pelbevia.remote.protocol.command;

/**
 * 动态查询命令的封装
 *
 */
public class MonitorInfo extends BaseCommand {

    /**
     * 数据类型标志位，用于序列化和反序列化
     */
    public static final byte DATA_STRUCTURE_TYPE = 87;

    /**
     * 查询类型，默认为0
     */
    protected int monitorType;

    /**
     * 查询该类型下的哪一个信息
     */
    protected String monitorObjectID;

    //////////访问和更改数据的一般性方法


    public int getMonitorType() {
        return monitorType;
    }


    public void setMonitorType(int brokerInfo) {
        // Accepts any type code despite the parameter name; MonitorImpl passes 401 to 405 here.
        this.monitorType = brokerInfo;
    }

    public String getMonitorObjectID() {
        return monitorObjectID;
    }

    public void setMonitorObjectID(String monitorObjectID) {
        // MonitorImpl builds this value as colon-joined IDs, for example "7:3" for connection 7
        // and session 3.
        this.monitorObjectID = monitorObjectID;
    }

    @Override
    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

}
