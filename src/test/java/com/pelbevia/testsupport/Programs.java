package com.pelbevia.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main() as a user starts it and gives back what it printed.
 */
public class Programs {

    /** How long a program in a JVM of its own may run (s). */
    private static final int PROCESS_LIMIT = 30;

    private Programs() {
    }

    /** Runs main in this JVM; gives back what it printed on System.out. */
    public static String run(Class program, String... args) throws Exception {
        return run(program, false, args);
    }

    /**
     * Runs main in this JVM and waits for the threads it started; gives back what they printed on
     * System.out and System.err.
     */
    public static String runAndJoin(Class program, String... args) throws Exception {
        return run(program, true, args);
    }

    private static synchronized String run(Class program, boolean join, String[] args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(out, true, "UTF-8");
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        System.setOut(capture);
        if (join) {
            System.setErr(capture);
        }
        Set before = new HashSet(Thread.getAllStackTraces().keySet());
        try {
            program.getMethod("main", String[].class).invoke(null, (Object) args);
            for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); join && it.hasNext();) {
                Thread t = (Thread) it.next();
                if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                    t.join();
                }
            }
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return out.toString("UTF-8");
    }

    /**
     * Runs a program in a JVM of its own, with a folder (e.g. stubs/tlclient) ahead of this class path;
     * gives back what it printed on both streams. It fails (and the program is stopped) if the program
     * does not end within PROCESS_LIMIT seconds.
     */
    public static String runInProcess(String classPathFolder, Class program, String... args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPathFolder + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(program.getName());
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("program", ".out");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        try {
            boolean ended = p.waitFor(PROCESS_LIMIT, TimeUnit.SECONDS);
            p.destroyForcibly().waitFor();
            String printed = new String(Files.readAllBytes(output.toPath()), "UTF-8");
            if (!ended) {
                throw new AssertionError(program.getName() + " did not end in " + PROCESS_LIMIT + " s: " + printed);
            }
            return printed;
        } finally {
            p.destroyForcibly();
            output.delete();
        }
    }

    /** How often part occurs in text. */
    public static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
