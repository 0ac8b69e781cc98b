// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

import java.util.HashMap;
import java.util.Map;

/**
 * The files the stand-in server is receiving, in memory, by message id: what a producer has sent so
 * far of each file message, so that a send that broke can go on where it stopped (resume). Shared by
 * the connections of one server.
 */
public class FileStore {

    /** A file message whose file is coming in. */
    static class Upload {
        final StoredFile file;
        /** The number the server gave it (msgIdx of the protocol). */
        final int index;
        final long size;
        /** The sender keeps a record to resume the send (retransfer flag). */
        final boolean resumable;
        /** Where the message goes when the file is whole. */
        String destinationName;
        int destinationType;
        long transaction;
        private byte[] data = new byte[0];
        private int received;

        Upload(StoredFile file, int index, long size, boolean resumable) {
            this.file = file;
            this.index = index;
            this.size = size;
            this.resumable = resumable;
        }

        /** @return the number of whole pieces received, where a resumed send starts */
        synchronized int resumePosition() {
            received -= received % file.pieceSize;
            return received / file.pieceSize;
        }

        /**
         * Writes a piece at its place; pieces come in order (or again, after a resume).
         *
         * @return true when the file is whole: the file message then has its content
         */
        synchronized boolean write(int piece, byte[] bytes) throws BrokerException {
            long offset = (long) piece * file.pieceSize;
            int length = bytes == null ? 0 : bytes.length;
            if (offset > received || offset + length > size) {
                throw new BrokerException("Piece " + piece + " of file message " + file.messageId
                        + " does not fit: " + received + " of " + size + " bytes received");
            }
            int end = (int) offset + length;
            if (end > data.length) {
                byte[] larger = new byte[(int) Math.min(size, Math.max(end, 2L * data.length))];
                System.arraycopy(data, 0, larger, 0, received);
                data = larger;
            }
            if (length > 0) {
                System.arraycopy(bytes, 0, data, (int) offset, length);
            }
            received = Math.max(received, end);
            if (received < size) {
                return false;
            }
            file.content = data;
            return true;
        }
    }

    /** String message id -> Upload */
    private final Map uploads = new HashMap();
    private int nextIndex = 1;

    /** Starts receiving the file of a file message (its pieceSize set). */
    synchronized Upload begin(StoredFile file, long size, boolean resumable) throws BrokerException {
        if (size > Integer.MAX_VALUE - 8) {
            throw new BrokerException("File of " + size + " bytes is too large for the stand-in, which keeps files in memory");
        }
        Upload u = new Upload(file, nextIndex++, size, resumable);
        uploads.put(file.messageId, u);
        return u;
    }

    synchronized Upload find(String messageId) {
        return (Upload) uploads.get(messageId);
    }

    /** Forgets an upload (whole, or given up); false if it was not there. */
    synchronized boolean remove(Upload u) {
        if (uploads.get(u.file.messageId) != u) {
            return false;
        }
        uploads.remove(u.file.messageId);
        return true;
    }
}
