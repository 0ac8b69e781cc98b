package com.pelbevia.remote.protocol.v3;

import com.pelbevia.remote.protocol.BooleanStream;
import com.pelbevia.remote.protocol.OpenWireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.ExceptionResponse;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Marshals ExceptionResponse: the Response fields, then the exception (if any) as its class name and
 * message. The receiver rebuilds the exception class when it has it (a Throwable with a String
 * constructor), else an Exception with the same message.
 */
public class ExceptionResponseMarshaller extends ResponseMarshaller {

    public byte getDataStructureType() {
        return ExceptionResponse.DATA_STRUCTURE_TYPE;
    }

    public DataStructure createObject() {
        return new ExceptionResponse();
    }

    public void tightUnmarshal(OpenWireFormat wireFormat, Object o, DataInput dataIn, BooleanStream bs)
            throws IOException {
        super.tightUnmarshal(wireFormat, o, dataIn, bs);
        ExceptionResponse info = (ExceptionResponse) o;
        Throwable exception = null;
        if (bs.readBoolean()) {
            String className = tightUnmarshalString(dataIn, bs);
            exception = createThrowable(className, tightUnmarshalString(dataIn, bs));
        }
        info.setException(exception);
    }

    public int tightMarshal1(OpenWireFormat wireFormat, Object o, BooleanStream bs) throws IOException {
        ExceptionResponse info = (ExceptionResponse) o;
        Throwable exception = info.getException();
        int rc = super.tightMarshal1(wireFormat, o, bs);
        bs.writeBoolean(exception != null);
        if (exception != null) {
            rc += tightMarshalString1(exception.getClass().getName(), bs);
            rc += tightMarshalString1(exception.getMessage(), bs);
        }
        return rc;
    }

    public void tightMarshal2(OpenWireFormat wireFormat, Object o, DataOutput dataOut, BooleanStream bs)
            throws IOException {
        super.tightMarshal2(wireFormat, o, dataOut, bs);
        ExceptionResponse info = (ExceptionResponse) o;
        Throwable exception = info.getException();
        if (bs.readBoolean()) {
            tightMarshalString2(exception.getClass().getName(), dataOut, bs);
            tightMarshalString2(exception.getMessage(), dataOut, bs);
        }
    }

    private static Throwable createThrowable(String className, String message) {
        try {
            Class clazz = Class.forName(className, false, ExceptionResponseMarshaller.class.getClassLoader());
            if (Throwable.class.isAssignableFrom(clazz)) {
                return (Throwable) clazz.getConstructor(new Class[] {String.class}).newInstance(new Object[] {message});
            }
        } catch (Exception e) {
            // not available here: fall back to a plain exception
        }
        return new Exception(message);
    }
}
