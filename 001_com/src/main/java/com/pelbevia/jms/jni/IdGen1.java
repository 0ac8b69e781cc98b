package com.pelbevia.jms.jni;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answer ids (AnsId) for the requests of a JMS kernel test program: "1", "2", ... in this process.
 */
class IdGen1 {
    private static final AtomicInteger next = new AtomicInteger();

    static String getNextId() {
        return String.valueOf(next.incrementAndGet());
    }
}
