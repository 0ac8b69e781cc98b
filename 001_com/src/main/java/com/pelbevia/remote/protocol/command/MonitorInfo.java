/*
 * Holds a command with an int monitor type and the string ID of a monitored object, with get and
 * set methods for each. getDataStructureType reports type code 87 for it.
 */
package com.pelbevia.remote.protocol.command;

public class MonitorInfo extends BaseCommand{
	
	public static final byte DATA_STRUCTURE_TYPE = 87;
    protected int monitorType;
    protected String monitorObjectID;

	public int getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(int monitorType) {
		this.monitorType = monitorType;
	}

	public String getMonitorObjectID() {
		return monitorObjectID;
	}

	public void setMonitorObjectID(String monitorObjectID) {
		this.monitorObjectID = monitorObjectID;
	}

	
    @Override
    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }
}
