/*
 * Checks how the app's log helpers build the message that reaches the Android log from a format
 * and its arguments, reading it back from Robolectric's captured log. When a format and its
 * arguments do not fit together, the message is written as the format followed by the arguments
 * instead of failing.
 */
package app.communication.logging;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Empties the captured log so the lookups below see only this test's entries; the get(0) check
     * depends on that.
     */
    @Before
    public void clear() {
        ShadowLog.clear();
    }

    private String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void formatsMessagesWithTheirArguments() {
        AppLogger.warning("ACTIVITY", "checkStartCallIntent - Caught: %s", "boom");
        assertEquals("checkStartCallIntent - Caught: boom", lastMessage());
        assertEquals("ACTIVITY", ShadowLog.getLogs().get(0).tag);
    }

    @Test
    public void argumentsThatDontFitAreLoggedAsTheyAre() {
        // A string for %d leaves the format untouched and adds the argument after a space, as does
        // too few arguments; a lone percent sign with no arguments passes through as written.
        AppLogger.info("T", "value %d", "text");
        assertEquals("value %d text", lastMessage());
        AppLogger.debug("T", "50% done");
        assertEquals("50% done", lastMessage());
        DebugLog.log(this, "missing %s and %s", "one");
        assertEquals("missing %s and %s one", lastMessage());
    }

    @Test
    public void debugLogWithoutTagTakesTheFirstArgumentAsFormat() {
        // Without a tag the first argument is the format and the rest fill it in order, so %d
        // takes the integer.
        DebugLog.log("SIPUserLogin - username=%s, password=%s, SIPPort=%d", "anna", "*****", 5060);
        assertEquals("SIPUserLogin - username=anna, password=*****, SIPPort=5060", lastMessage());
    }
}
