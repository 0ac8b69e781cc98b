/*
 * Command that carries a short operation code and a string value, and reports type code 104 to the
 * wire layer.
 */
package com.pelbevia.remote.protocol.command;

public class ClientIdInfo extends BaseCommand {

	public static final byte DATA_STRUCTURE_TYPE=104;

	protected short clientOperate;
	protected String value;

	public short getClientOperate() {
		return clientOperate;
	}

	public void setClientOperate(short clientOperate) {
		this.clientOperate = clientOperate;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Operation code meant for clientOperate; it is the only code defined in this class.
	 */
	public static final short CREATE = 0x1;

	/**
	 * Returns the information data structure type
	 */
	public byte getDataStructureType() {

		return DATA_STRUCTURE_TYPE;

	}

}
