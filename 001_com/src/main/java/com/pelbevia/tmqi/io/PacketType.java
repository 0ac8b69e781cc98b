package com.pelbevia.tmqi.io;

/**
 * Names of the packet types exchanged with the TLQ kernel and broker, and the reply type each
 * request is answered with.
 */
public class PacketType
{
    /** Request types and their reply types; -1 when the request gets no reply. */
    private static final int[][] REPLIES = {
        {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0},
        {14, 15}, {16, 118}, {22, 120}, {24, 125}, {26, 123}, {28, 160},
        {34, 157}, {36, 37}, {42, 168}, {44, 126}, {46, 127}, {48, 128},
        {117, 117}, {118, 118}, {200, 117}, {202, 118}, {210, 210}, {211, 8}
    };

    private static final Object[][] NAMES = {
        {0, "SEND_REPLY"},
        {1, "TEXT_MESSAGE"},
        {2, "BYTES_MESSAGE"},
        {3, "MAP_MESSAGE"},
        {4, "STREAM_MESSAGE"},
        {5, "OBJECT_MESSAGE"},
        {6, "MESSAGE"},
        {7, "FILE_MESSAGE"},
        {8, "UNSUBSCRIBE_REPLY"},
        {14, "ADD_CONSUMER"},
        {15, "ADD_CONSUMER_REPLY"},
        {16, "DELETE_CONSUMER"},
        {20, "START"},
        {22, "STOP"},
        {24, "ACKNOWLEDGE"},
        {26, "BROWSE"},
        {28, "GOODBYE"},
        {32, "REDELIVER"},
        {34, "CREATE_DESTINATION"},
        {36, "DESTROY_DESTINATION"},
        {37, "DESTROY_DESTINATION_REPLY"},
        {42, "DELIVER"},
        {44, "START_TRANSACTION"},
        {46, "COMMIT_TRANSACTION"},
        {48, "ROLLBACK_TRANSACTION"},
        {50, "SET_CLIENTID"},
        {65, "RESUME_FLOW"},
        {70, "DESTROY_SESSION"},
        {117, "CHECKIN"},
        {118, "CHECKOUT"},
        {120, "STOP_REPLY"},
        {123, "BROWSE_REPLY"},
        {125, "ACKNOWLEDGE_REPLY"},
        {126, "START_TRANSACTION_REPLY"},
        {127, "COMMIT_TRANSACTION_REPLY"},
        {128, "ROLLBACK_TRANSACTION_REPLY"},
        {137, "FLOW_PAUSED"},
        {157, "CREATE_DESTINATION_REPLY"},
        {160, "GOODBYE_REPLY"},
        {168, "DELIVER_REPLY"},
        {200, "CONSUMER_CHECKIN"},
        {202, "SESSION_CHECKOUT"},
        {210, "SUBSCRIBE"},
        {211, "UNSUBSCRIBE"},
        {300, "OPEN_CONNECTION"},
        {1000, "CLOSE_CONNECTION"}
    };

    private PacketType()
    {
    }

    /** The name of a packet type, or INVALID_TYPE(n) for an unknown one. */
    public static String getString(int type)
    {
        for (int i = 0; i < NAMES.length; i++) {
            if (((Integer) NAMES[i][0]).intValue() == type) {
                return (String) NAMES[i][1];
            }
        }
        return "INVALID_TYPE(" + type + ")";
    }

    /** The type of the reply to a request of the given type, -1 if it has none. */
    public static int getReplyType(int type)
    {
        for (int i = 0; i < REPLIES.length; i++) {
            if (REPLIES[i][0] == type) {
                return REPLIES[i][1];
            }
        }
        return -1;
    }
}
