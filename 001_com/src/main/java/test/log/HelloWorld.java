/*
 * Writes four warnings and one info message, using {} placeholders with one, two and three
 * arguments, then sleeps for a minute.
 */
package test.log;

import com.pelbevia.log.Logger;
import com.pelbevia.log.LoggerFactory;

import java.util.logging.Level;

public class HelloWorld {

  public static void main(String args[]) {
      Logger logger = LoggerFactory.getLogger(HelloWorld.class);
      logger.info("Hello");
      logger.warn("world!!!");
      logger.warn("Hello, world!{}", "ABCDEFG");
      logger.warn("Hello, world!{}, {}", "ABCDEFG", "HIJKLMN");
      String[] str={"AAA", "BBB", "CCC"};
      // The array fills the three placeholders in order.
      logger.warn("the first is {} and the second is {} and the third is {}", str);
      try {
          Thread.sleep(1000*60);
      } catch (InterruptedException ex) {
          java.util.logging.Logger.getLogger(HelloWorld.class.getName()).log(Level.SEVERE, null, ex);
      }
  }
}
