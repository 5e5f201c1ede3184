/*
 * Runs DomainSplitTask synchronously on typed text and reads back the CIDR set it stores in shared
 * preferences. The check covers how addresses, prefixes, comments, blank lines, host names and
 * duplicates are turned into entries, and which preference key receives them.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Set;

import app.ui.handlers.DomainSplitTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Domain split mode 0: typed lines become the stored CIDR set. */
@RunWith(RobolectricTestRunner.class)
public class DomainSplitTaskTest {

    @Test
    public void linesResolveToStoredCidrs() {
        Context context = RuntimeEnvironment.getApplication();
        // The input mixes a bare address, an indented prefix, a comment, a blank line, a host name
        // and a repeated address.
        String text = "10.1.2.3\n  192.168.0.0/16\n# a comment\n\nlocalhost\n10.1.2.3\n";
        // Calling run() directly does all the resolving on the test thread, so the results are
        // stored before the assertions read them.
        new DomainSplitTask(context, text, false).run();
        Set<String> stored = context.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).getStringSet("domain_split_resolved", null);
        assertTrue(stored.toString(), stored.contains("10.1.2.3/32"));
        assertTrue(stored.toString(), stored.contains("192.168.0.0/16"));
        assertTrue(stored.toString(), stored.contains("127.0.0.1/32"));
        for (String cidr : stored) {
            assertTrue(cidr, cidr.contains("/") && !cidr.startsWith("#"));
        }
        // The repeated address is stored once; localhost may also give ::1.
        assertTrue(stored.toString(), stored.size() == 3 || stored.size() == 4);
        // With false as the last argument, nothing is written to the white-list key.
        assertEquals(null, context.getSharedPreferences("p4pn_prefs", Context.MODE_PRIVATE).getStringSet("domain_split_resolved_white", null));
    }
}
