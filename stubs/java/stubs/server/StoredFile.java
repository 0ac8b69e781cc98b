// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

/**
 * A file message as the stand-in server keeps it: the message (type 7, no body) with the name the
 * receiver saves its file under, the piece size it is sent in and the bytes of the file.
 */
public class StoredFile extends StoredMessage {

    /** The name of the file as the receiver writes it (without folder). */
    public String fileName;
    /** The size of the pieces (FileContent) the file travels in. */
    public int pieceSize;
    /** The bytes of the file. */
    public byte[] content;
}
