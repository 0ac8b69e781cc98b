// Part of the stand-in for the TongLINK/Q message server (not the product).
package stubs.server;

/**
 * A request the stand-in server refuses; the message is the text the client shows.
 */
public class BrokerException extends Exception {

    public BrokerException(String message) {
        super(message);
    }
}
