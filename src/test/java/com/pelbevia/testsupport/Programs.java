package com.pelbevia.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Runs a program's main() as a user starts it and gives back what it printed.
 */
public class Programs {

    private Programs() {
    }

    public static synchronized String run(Class program, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            program.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }
}
