/*
 * Single long value command, type code 2, that can be built empty with value 0 or with the value
 * given.
 */
package com.pelbevia.remote.protocol.command;

public class LongInfo implements DataStructure {
    public static final byte DATA_STRUCTURE_TYPE=2;
	protected long info;
	public byte getDataStructureType() {
	    return DATA_STRUCTURE_TYPE;
	}
	
	public LongInfo(long info)
	{
	    this.info=info;
	}
	
	/**
	 * No-argument form leaves info at 0 until setInfo is called.
	 */
	public LongInfo()
	{}

    /* (non-Javadoc)
     * @see com.pelbevia.remote.protocol.command.DataStructure#isMarshallAware()
     */
    public boolean isMarshallAware() {
        return false;
    }

    /**
     * @return the info
     */
    public long getInfo() {
        return info;
    }

    /**
     * @param info the info to set
     */
    public void setInfo(long info) {
        this.info = info;
    }
    
    /**
     * Prints only the value in decimal, such as 42.
     */
    public String toString()
    {
        return String.valueOf(info);
    }

}
