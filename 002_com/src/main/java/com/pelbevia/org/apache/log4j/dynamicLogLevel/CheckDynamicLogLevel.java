/*
 * Runs a background loop that re-reads tlqjms.conf every SLEEP_TIME milliseconds (8000 by
 * default). It publishes the tlq.jms.log.level value through the static getIsDynamic. Each pass
 * first chooses the file: ./tlqjms.conf if it opens, otherwise the file under the directory in the
 * TLQCONFDIR environment variable. It then loads that file into the shared static Properties and
 * reads the level and the show.log.level flag. All state is static, so every instance and every
 * running thread shares it.
 */
package com.pelbevia.org.apache.log4j.dynamicLogLevel;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class CheckDynamicLogLevel implements Runnable {
    private static String isDynamic = null;

    private static long SLEEP_TIME = 8000;

    private static String showLogLevel = null;

    public static CheckDynamicLogLevel static_CheckDynamicLogSingle = null;

    private static String DYNAMIC_CONFDIR;

    private static FileInputStream fis = null;

    /**
     * Reused on every pass, and load only adds or replaces entries, so a key deleted from the file
     * keeps the value loaded last.
     */
    private static Properties pro = new Properties();

    private static final String fileName = "tlqjms.conf";

    private static final String pro_jms_level_name = "tlq.jms.log.level";

    static Logger logger = LoggerFactory.getLogger(CheckDynamicLogLevel.class);


    private CheckDynamicLogLevel() {

    }

    public static CheckDynamicLogLevel getInstance() {
        // Each call creates a new instance and overwrites the static reference to it.
        static_CheckDynamicLogSingle = new CheckDynamicLogLevel();
        return static_CheckDynamicLogSingle;

    }

    private void initLogFile() {
        if (getClientDir()) {
            DYNAMIC_CONFDIR = "./" + fileName;
            if (showLogLevel != null && showLogLevel.equals("true")) {
                logger.debug("\u542f\u7528\u5f53\u524d\u8def\u5f84\u52a8\u6001\u65e5\u5fd7\u7ea7\u522b " + "" + DYNAMIC_CONFDIR);
            }
        } else {
            try {
                // If the variable cannot be read, the stack trace is printed and DYNAMIC_CONFDIR
                // keeps its value from the previous pass.
                DYNAMIC_CONFDIR = Env.getEnvVariable("TLQCONFDIR") + "/" + fileName;
                if (showLogLevel != null && showLogLevel.equals("true")) {
                    logger.debug("\u542f\u7528TLQ\u8def\u5f84\u52a8\u6001\u65e5\u5fd7\u7ea7\u522b" + "" + DYNAMIC_CONFDIR);
                }

            } catch (EnvAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean getClientDir() {
        try {
            // Opens and closes the file only to test it; a missing or unopenable file gives false
            // and selects the TLQCONFDIR path.
            fis = new FileInputStream("./" + fileName);
            try {
                fis.close();
            } catch (IOException e2) {
            }
            return true;
        } catch (FileNotFoundException e1) {
            return false;
        }
    }

    private void isDynamicLogFromFile() {
        try {
            fis = new FileInputStream(DYNAMIC_CONFDIR);
            pro.load(fis);
            // A missing file or read error is swallowed, so isDynamic and showLogLevel keep the
            // values from the previous pass.
            isDynamic = pro.getProperty(pro_jms_level_name);
            showLogLevel = pro.getProperty("show.log.level");

            if (showLogLevel != null && showLogLevel.equals("true")) {
                // A level of "none" is replaced in the message by a fixed text instead of being
                // printed.
                logger.debug("\u5f53\u524d\u65e5\u5fd7\u7ea7\u522b\u4e3a: " + (("none".equals(isDynamic)) ? "\u7cfb\u7edf\u914d\u7f6e" : isDynamic + ""));
            }

        } catch (FileNotFoundException e1) {
        } catch (IOException e2) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e3) {
                }
            }
        }

    }



    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // The loop never ends; an interrupt only prints a stack trace, and the next pass starts
        // after that.
        while (true) {
            initLogFile();
            isDynamicLogFromFile();
            // Callers of getIsDynamic see null both when the key is missing and when it is set to
            // "close".
            if (isDynamic == null || isDynamic.equals("close")) {
                isDynamic = null;
                logger.debug("\u52a8\u6001\u4fee\u6539\u53d6\u6d88 \u542f\u7528\u914d\u7f6e\u6587\u4ef6\u65e5\u5fd7\u7ea7\u522b");
            }

            try {

                Thread.sleep(SLEEP_TIME);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getIsDynamic() {
        return isDynamic;
    }

    public static long getSLEEP_TIME() {
        return SLEEP_TIME;
    }

    public static void setSLEEP_TIME(long sleep_time) {
        // Static and shared by all instances; the new value takes effect at the loop's next sleep.
        SLEEP_TIME = sleep_time;
    }

}
