/*
 * Checks the id string that LKeyPatch builds from its first two arguments, and which of its fields
 * call for a change. main logs the id at INFO, and captureLog collects the entries of the class's
 * logger as level-and-message strings.
 */
package lordano.utils.registry;

import static org.junit.Assert.*;

import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

import lordano.utils.TestSupport;

/**
 * The licence key patch id.
 */
public class LKeyPatchTest {

    @Test
    public void mainLogsHexIdString() {
        List<String> log = TestSupport.captureLog(LKeyPatch.class.getName(), Level.INFO);
        LKeyPatch.main(new String[] {"5", "1", "Acme", "Bob"});
        // "5true"
        assertEquals("[INFO ID String= 3574727565]", log.toString());
    }

    @Test
    public void onlyFlag1RequestsPasswordResetAndNullTextIsAbsent() {
        LKeyPatch patch = new LKeyPatch(new String[] {"A1", "0", "NULL", "Bob"});
        // "A1false"
        assertEquals("413166616C7365", patch.getIdString());
        // The flag 0 requests no password reset, and the literal text NULL counts as no company,
        // so only the user field needs changing.
        assertFalse(patch.needChange(LKeyPatch.PASS));
        assertFalse(patch.needChange(LKeyPatch.COMPANY));
        assertTrue(patch.needChange(LKeyPatch.USER));
    }
}
