/*
 * Holds one JNDI request's parameters: a request type (lookup, bind, delete or list), a request
 * info string and a version. Its type code lets the v3 marshaller factory find the marshaller for
 * it.
 */
package com.pelbevia.jndi.protocol.command;

/**
 * 所有请求的参数放在一个数据结构中。
 */
public class JndiRequest implements DataStructure{
    
    /**
     * Returned by JndiRequestMarshaller as well. MarshallerFactory stores marshallers in a
     * 256-slot array indexed by this code, so it must be unique there.
     */
    public static final byte  DATA_STRUCTURE_TYPE=80;
    
    public static final int BIND = 1;
    public static final int DELETE =2;
    public static final int LOOKUP = 0;
    public static final int LIST = 3;
    
    protected int version;	
    protected int requestType;
    protected String requestInfo;
    
    public byte getDataStructureType(){
        return DATA_STRUCTURE_TYPE;
    }

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public String getRequestInfo() {
		return requestInfo;
	}

	public void setRequestInfo(String requestInfo) {
		this.requestInfo = requestInfo;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}    

    public boolean isMarshallAware(){
        return false;
    }

	
}
