package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.ProducerId;
import com.pelbevia.remote.protocol.command.RemoveFileMessage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RemoveFileMessageMarshaller
  extends BaseDataStreamMarshaller
{
  public byte getDataStructureType()
  {
    return 119;
  }
  
  public DataStructure createObject()
  {
    return new RemoveFileMessage();
  }
  
  public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
    throws IOException
  {
    super.tightUnmarshal(wireFormat, o, dataIn, bs);
    
    RemoveFileMessage info = (RemoveFileMessage)o;
    info.setByteValue(tightUnmarshalByteArray(dataIn, bs));
    info.setForce(bs.readBoolean());
    info.setProducerId((ProducerId)tightUnmarsalNestedObject(
      wireFormat, dataIn, bs));
  }
  
  public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs)
    throws IOException
  {
    RemoveFileMessage info = (RemoveFileMessage)o;
    
    int rc = super.tightMarshal1(wireFormat, o, bs);
    rc += tightMarshalByteArray1(info.getByteValue(), bs);
    bs.writeBoolean(info.isForce());
    rc += tightMarshalNestedObject1(wireFormat, info.getProducerId(), bs);
    
    return rc + 0;
  }
  
  public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
    throws IOException
  {
    super.tightMarshal2(wireFormat, o, dataOut, bs);
    
    RemoveFileMessage info = (RemoveFileMessage)o;
    tightMarshalByteArray2(info.getByteValue(), dataOut, bs);
    bs.readBoolean();
    tightMarshalNestedObject2(wireFormat, info.getProducerId(), dataOut, bs);
  }
  
  public void looseUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn)
    throws IOException
  {
    super.looseUnmarshal(wireFormat, o, dataIn);
    
    RemoveFileMessage info = (RemoveFileMessage)o;
    info.setByteValue(looseUnmarshalByteArray(dataIn));
    info.setForce(dataIn.readBoolean());
    info.setProducerId((ProducerId)looseUnmarsalNestedObject(wireFormat, dataIn));
  }
  
  public void looseMarshal(OpenWireFormat wireFormat, Object o, DataOutput dataOut)
    throws IOException
  {
    RemoveFileMessage info = (RemoveFileMessage)o;
    
    super.looseMarshal(wireFormat, o, dataOut);
    looseMarshalByteArray(wireFormat, info.getByteValue(), dataOut);
    dataOut.writeBoolean(info.isForce());
    looseMarshalNestedObject(wireFormat, info.getProducerId(), dataOut);
  }
}
