package com.pelbevia.remote.protocol.command;

/**
 * Request from a consumer carrying its id, a start index and a sequence id, with type code 85.
 */
public class ConsumeFileInfoRequest extends BaseCommand {
	public static final byte DATA_STRUCTURE_TYPE = 85;
	
	protected ConsumerId consumerId;
	protected int startIndex;
	protected long seqId;
	public long getSeqId() {
        return seqId;
    }
    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }
	/**
	 * @return the consumerId
	 */
	public ConsumerId getConsumerId() {
		return consumerId;
	}
	/**
	 * @param consumerId the consumerId to set
	 */
	public void setConsumerId(ConsumerId consumerId) {
		this.consumerId = consumerId;
	}
	/**
	 * @return the startIndex
	 */
	public int getStartIndex() {
		return startIndex;
	}
	/**
	 * @param startIndex the startIndex to set
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	/* (non-Javadoc)
	 * @see com.pelbevia.remote.protocol.command.BaseCommand#getDataStructureType()
	 */
	@Override
	public byte getDataStructureType() {
		return DATA_STRUCTURE_TYPE;
	}
	
	
}
