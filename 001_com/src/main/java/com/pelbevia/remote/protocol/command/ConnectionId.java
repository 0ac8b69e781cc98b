/*
 * Connection identifier wrapping one short value, with value-based equality, ordering and hashing.
 * It can be built empty with value 0, from a raw short, or by copying the connection part out of a
 * session, producer or consumer id.
 */
package com.pelbevia.remote.protocol.command;

public class ConnectionId implements DataStructure, Comparable {

    public static final byte DATA_STRUCTURE_TYPE = 120;

    protected short value;

    public ConnectionId() {
    }

    public ConnectionId(short connectionId) {
        value = connectionId;
    }

    public ConnectionId(ConnectionId id) {
        value = id.getValue();
    }

    /**
     * Keeps only the connection part of the session id and drops the rest, so ids from different
     * sessions on the same connection give equal ConnectionIds.
     */
    public ConnectionId(SessionId id) {
        value = id.getConnectionId();
    }

    public ConnectionId(ProducerId id) {
        value = id.getConnectionId();
    }

    public ConnectionId(ConsumerId id) {
        value = id.getConnectionId();
    }

    public int hashCode() {
        // Boxing the short gives the same hash as the value itself, for example 7 hashes to 7,
        // which stays consistent with equals.
        return new Short(value).hashCode();
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Compares exact classes, so an instance of a subclass never equals a plain ConnectionId,
        // even when the values match.
        if (o != null && o.getClass() == ConnectionId.class) {
            ConnectionId id = (ConnectionId) o;
            return value == id.value;
        }
        return false;
    }

    public byte getDataStructureType() {
        return DATA_STRUCTURE_TYPE;
    }

    public String toString() {
        return String.valueOf(value);
    }

    /**
     * @return Returns the connectionId.
     */
    public short getValue() {
        return value;
    }

    /**
     * @param connectionId
     *            The connectionId to set.
     */
    public void setValue(short connectionId) {
        this.value = connectionId;
    }

    public boolean isMarshallAware() {
        return false;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        // Casts without a check, so comparing against a non-ConnectionId throws ClassCastException
        // and null throws NullPointerException. The order is numeric on the signed short, so -1
        // sorts before 1.
        return new Short(value).compareTo(new Short(((ConnectionId) o).value));
    }
}
