package pelbevia.jms.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * INIParser: what it keeps of a tlqjndi.conf and what it drops.
 */
public class INIParserTest {

    @Test
    public void blanksCommentsAndBadLinesAreDropped() throws Exception {
        File file = File.createTempFile("tlqjndi", ".conf");
        file.deleteOnExit();
        String text = "[FactoryRecord]\n"
                + "Factory Name = A  # a comment\n"
                + "tmqiAddressList=tlq://h:1?x=y\n" // two '=': dropped
                + "FactoryType=\n" // no value: dropped
                + "; a comment\n"
                + "[FactoryRecord] x\n" // not a section line: the lines up to the next section are dropped
                + "FactoryName=B\n"
                + "[JndiQueueRecord]\n"
                + "\tJndiQueueName=q\n";
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        INIParser parser = new INIParser(file.getPath());
        List factories = parser.getSectionAsPropertiesList("FactoryRecord");
        assertEquals(1, factories.size());
        assertEquals("{FactoryName=A}", factories.get(0).toString());
        assertEquals("{JndiQueueName=q}", parser.getSectionAsPropertiesList("JndiQueueRecord").get(0).toString());
        assertNull(parser.getSectionAsPropertiesList("FactoryRecordx"));
    }
}
