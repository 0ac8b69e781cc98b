/*
 * A manual check program. It prints a byte value and then packs four bytes into an int, and it
 * looks up two names through JmsContextFactory with a provider URL taken from the tlq.sample.url
 * system property or a default.
 */
package pelbevia.jms.jndi;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class TestJndi {

	public static void main(String[] args) {
		byte i='_';
		System.out.println((int)i);
		byte[] b={'T','o','n','g','_','J','M','S','<','j','2',1};
		
		 b=new byte[]{'<','j','2',1};
		System.out.println((new String(b)));
		// Packs the bytes big-endian, with the first byte in the highest 8 bits; masking with 0xff
		// stops negative bytes from sign-extending.
		int t=((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) |
		((b[2] & 0xff) << 8) | (b[3] & 0xff);
		
		System.out.println(t);
		Properties pro=new Properties();
		pro.setProperty(Context.INITIAL_CONTEXT_FACTORY,"pelbevia.jms.jndi.JmsContextFactory");
		pro.setProperty(Context.PROVIDER_URL, System.getProperty("tlq.sample.url", "tlq://203.0.113.245:10024"));
		try {
			Context ctx=new InitialContext(pro);
			Object obj=ctx.lookup("jndiq1");
			Object obj1=ctx.lookup("QueueConnectionFactory");
			System.out.println(obj);
			System.out.println(obj1);
		    obj.equals("");
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}

}
