/*
 * Loads tlclient.properties once into a shared static Properties and exposes it through a lazily
 * initialised singleton. The file is looked up first through the thread context class loader, then
 * through this class's own loader, and a missing file surfaces as RuntimeException.
 */
package com.pelbevia.jms.util;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * configuration 
 * 
 */
public class TongJMSConfig {
	static Logger logger = LoggerFactory.getLogger(TongJMSConfig.class);

	private static Properties props = new Properties();
	private static TongJMSConfig tlqConfig = new TongJMSConfig();
	private static boolean isInited = false;

	private TongJMSConfig() {

	}

	/**
	 * Double-checked locking on the singleton; isInited is set only after props.load succeeds, so
	 * a failed load is retried on the next call.
	 */
	public static TongJMSConfig getInstance() {
		if (!isInited) {
			synchronized (tlqConfig) {
				if (!isInited) {
					try {
						InputStream is = Thread.currentThread().getContextClassLoader()
								.getResourceAsStream("tlclient.properties");
						if (is == null) {
							is = TongJMSConfig.class.getClassLoader().getResourceAsStream("tlclient.properties");
							if (is == null) {
								throw new IOException("tlclient.properties cannot found in classpath.");
							}
						}
						props.load(is);
						
						isInited = true;
					} catch (IOException e) {
						throw new RuntimeException(e.getMessage());
					}
				}
			}
		}

		return tlqConfig;
	}

	public String getQcuName() {
		String qcuName = props.getProperty("QCUNAME");
		return qcuName;
	}

	public Properties getProps() {
		return props;
	}

}
