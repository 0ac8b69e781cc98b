package com.pelbevia.remote.protocol;

import com.pelbevia.protocol.util.ByteSequence;
import com.pelbevia.protocol.util.DataByteArrayOutputStream;
import com.pelbevia.protocol.wireformat.WireFormat;
import com.pelbevia.remote.protocol.command.DataStructure;
import com.pelbevia.remote.protocol.command.Message;
import com.pelbevia.remote.protocol.v3.MarshallerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The wire format of the remote route: OpenWire tight encoding, marshallers of version 3.
 * One frame: [magic, if set] u16 length of the whole frame (length field included), u8 1 (0 for a
 * null object), u8 data structure type, the boolean stream, the body written by the type's marshaller.
 * A frame holds at most 65,535 bytes; larger messages travel in parts (PartialMessage).
 */
public class OpenWireFormat implements WireFormat {

    /** The largest frame: its length travels as an unsigned short. */
    public static final int MAX_FRAME_SIZE = 0xFFFF;

    private static final byte NULL_TYPE = 0;

    private static final byte NOT_NULL = 1;

    private boolean tightEncodingEnabled = true;
    private byte[] magic;
    private DataStreamMarshaller[] marshallers;

    public OpenWireFormat() {
        setVersion(3);
    }

    /**
     * Sets up the marshallers; version 3 is the only one.
     */
    public void setVersion(int version) {
        this.marshallers = MarshallerFactory.createMarshallerMap(this);
    }

    public boolean isTightEncodingEnabled() {
        return tightEncodingEnabled;
    }

    /**
     * Read by the callers that write frames themselves; marshal and unmarshal use the tight encoding.
     */
    public void setTightEncodingEnabled(boolean tightEncodingEnabled) {
        this.tightEncodingEnabled = tightEncodingEnabled;
    }

    /**
     * @return false: every frame carries its length
     */
    public boolean isSizePrefixDisabled() {
        return false;
    }

    /**
     * Bytes written before every frame and checked in front of every frame read (null: none).
     */
    public void setMagic(byte[] magic) {
        this.magic = magic;
    }

    /**
     * @return the marshaller of a data structure type
     * @throws IOException if the type is unknown
     */
    public DataStreamMarshaller getMarshaller(byte type) throws IOException {
        DataStreamMarshaller dsm = marshallers[type & 0xFF];
        if (dsm == null) {
            throw new IOException("Unknown data type: " + type);
        }
        return dsm;
    }

    /**
     * Writes one DataStructure (or null) as one frame, in a single write.
     *
     * @throws IOException if the frame would exceed 65,535 bytes; nothing is written then
     */
    public void marshal(Object o, DataOutput dataOut) throws IOException {
        int magicLength = magic == null ? 0 : magic.length;
        DataByteArrayOutputStream frame;
        if (o == null) {
            frame = new DataByteArrayOutputStream(magicLength + 3);
            writeMagic(frame);
            frame.writeShort(3);
            frame.writeByte(NULL_TYPE);
        } else {
            DataStructure c = (DataStructure) o;
            if (c.isMarshallAware()) {
                ((Message) c).beforeMarshall(this);
            }
            byte type = c.getDataStructureType();
            DataStreamMarshaller dsm = getMarshaller(type);
            BooleanStream bs = new BooleanStream();
            int bodySize = dsm.tightMarshal1(this, c, bs);
            int frameSize = 4 + bs.marshalledSize() + bodySize;
            if (frameSize > MAX_FRAME_SIZE) {
                throw new IOException("Frame of type " + type + " needs " + frameSize + " bytes, more than "
                        + MAX_FRAME_SIZE);
            }
            frame = new DataByteArrayOutputStream(magicLength + frameSize);
            writeMagic(frame);
            frame.writeShort(frameSize);
            frame.writeByte(NOT_NULL);
            frame.writeByte(type);
            bs.marshal(frame);
            dsm.tightMarshal2(this, c, frame, bs);
        }
        ByteSequence bytes = frame.toByteSequence();
        dataOut.write(bytes.getData(), bytes.getOffset(), bytes.getLength());
    }

    private void writeMagic(DataOutput out) throws IOException {
        if (magic != null) {
            out.write(magic);
        }
    }

    /**
     * Reads one frame and returns the DataStructure it holds (or null).
     *
     * @throws IOException on a wrong magic, a bad length or an unknown type; EOFException if the
     *         stream ends before the frame or the frame before its content
     */
    public Object unmarshal(DataInput dataIn) throws IOException {
        if (magic != null) {
            byte[] received = new byte[magic.length];
            dataIn.readFully(received);
            if (!Arrays.equals(magic, received)) {
                throw new IOException("Bad magic in front of a frame");
            }
        }
        int frameSize = dataIn.readUnsignedShort();
        if (frameSize < 3) {
            throw new IOException("Bad frame length: " + frameSize);
        }
        byte[] frame = new byte[frameSize - 2];
        dataIn.readFully(frame);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        DataStructure data = null;
        if (in.readByte() != NULL_TYPE) {
            DataStreamMarshaller dsm = getMarshaller(in.readByte());
            data = dsm.createObject();
            BooleanStream bs = new BooleanStream();
            bs.unmarshal(in);
            dsm.tightUnmarshal(this, data, in, bs);
        }
        return data;
    }
}
