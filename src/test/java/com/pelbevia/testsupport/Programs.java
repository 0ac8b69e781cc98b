package com.pelbevia.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * Runs a program in a JVM of its own, with a folder (e.g. stubs/tlclient) ahead of this class path,
     * to its end; gives back what it printed on both streams.
     */
    public static String runInProcess(String classPathFolder, Class program, String... args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPathFolder + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(program.getName());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        p.waitFor();
        return out.toString("UTF-8");
    }
}
