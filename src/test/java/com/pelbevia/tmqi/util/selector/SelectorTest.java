package com.pelbevia.tmqi.util.selector;

import static org.junit.Assert.fail;

import org.junit.Test;

/** The JMS 1.1 selector syntax: what compile() accepts and what it refuses. */
public class SelectorTest {

    @Test
    public void acceptsTheSelectorSyntax() throws Exception {
        String[] ok = {
            "",
            "color = 'red'",
            "JMSType = 'car' AND color = 'blue' AND weight > 2500",
            "NOT (a <> 'x''y') OR b",
            "price * 1.5E2 / -3 + 7 - qty >= 0x1F",
            "age BETWEEN 18 AND 65.5 AND age NOT BETWEEN 30 AND 40",
            "country IN ('UK', 'US') and country not in ('FR')",
            "phone LIKE '12%3' OR word NOT LIKE 'l_se' OR under LIKE '\\_%' ESCAPE '\\'",
            "prop IS NULL AND other is not null",
            "flag = TRUE OR flag = false",
            "JMSPriority > 4 AND JMSDeliveryMode = 'PERSISTENT' AND JMS_TONG_x = 1 AND JMSXUserID = 'u'",
            "n = 10L OR d = 1.5f OR e = .5 OR f = 7. OR o = 017",
        };
        for (int i = 0; i < ok.length; i++) {
            try {
                Selector.compile(ok[i]);
            } catch (SelectorFormatException e) {
                fail(ok[i] + ": " + e.getMessage());
            }
        }
    }

    @Test
    public void refusesWhatTheSyntaxDoesNotAllow() {
        String[] bad = {
            "color = 'red",
            "color == 'red'",
            "(a = 1",
            "a = 1)",
            "a = ",
            "AND a = 1",
            "a = 1 b = 2",
            "5",
            "'text'",
            "a + 1",
            "'a' > 'b'",
            "a + 'x' = 1",
            "1 AND 2",
            "NOT 'x'",
            "5 LIKE 'x'",
            "a LIKE b",
            "a LIKE 'x' ESCAPE 'ab'",
            "a IN (1, 2)",
            "a IN ()",
            "'x' IS NULL",
            "a IS NOT 5",
            "a NOT = 1",
            "a BETWEEN 'x' AND 'z'",
            "JMSDestination = 'q'",
            "n = 12abc",
            "n = 0x",
            "n = 99999999999999999999",
            "a = 1 # 2",
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                Selector.compile(bad[i]);
                fail("accepted " + bad[i]);
            } catch (SelectorFormatException expected) {
            }
        }
    }
}
