/*
 * Checks that, with no dongle present, every licence query reports nothing and every key write
 * reports failure. Fresh singletons are built before each test, together with a filled-in
 * Registration for the write calls. The no-key state is then checked through HdwKeyManager,
 * RegistryManager, Handler and ConfigurationManager, which must all agree.
 */
package lordano.utils.registry;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import lordano.utils.Handler;
import lordano.utils.TestSupport;
import lordano.utils.config.ConfigurationManager;

/**
 * The hardware licence key with no dongle driver: the no-key paths, and the licence stays
 * unregistered.
 */
public class HdwKeyManagerTest {
    private HdwKeyManager keys;
    private Registration reg;

    @Before
    public void fresh() throws Exception {
        // Resets first so that getInstance starts from a clean manager rather than one an earlier
        // test touched.
        TestSupport.resetSingletons();
        keys = HdwKeyManager.getInstance();
        reg = new Registration();
        reg.setVersion(3);
        reg.setLevel(5);
        reg.setCompanyName("Acme");
        reg.setUserName("Bob");
        reg.setPasswordEnabled(true);
    }

    @Test
    public void noKeyNoRegistration() {
        assertFalse(keys.hasHardwareKey());
        assertNull(keys.readRegistration());
        assertFalse(RegistryManager.instance().isHdwDongle());
        assertNull(RegistryManager.instance().getRegistration());
        assertFalse(Handler.instance().isRegisted());
        // With no registration the feature level falls to 0.
        assertEquals(0, ConfigurationManager.instance().getFeatureLevel());
    }

    @Test
    public void keyWritesFailWithoutKey() {
        ArrayList status = new ArrayList();
        assertFalse(keys.updateHdwRegistry(reg));
        assertFalse(keys.patchHdwKey(new LKeyPatch(new String[] {"5", "1", "Acme", "Bob"}), status));
        // A failed patch adds no status messages to the list it is given.
        assertTrue(status.isEmpty());
        assertFalse(keys.upgradeHdwLicense(reg));
        assertFalse(keys.updateSubscription(new Subscription(new Date())));
        assertNull(keys.getSubscriptionDate());
        // Even a complete Registration doesn't match when there is no key to compare against.
        assertFalse(keys.validateKeyMatch(reg));
    }
}
