/*
 * Tests DdtGate.isDdtPermitted and DdtGate.isSfilabBuild under Robolectric, using a fake token
 * service and overridden system properties. Before each test, setUp registers the fake under the
 * name "TokenService" and marks the device as not insecure. Each test then changes the fake's
 * fields and the properties, and checks the gate's answers. The lab-build test resets DdtGate's
 * static sfilabState to -1 before each check, so the answer follows the properties just set.
 */
package com.garrobex.ddt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrobex.tokenservice.ITokenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The diagnostic-feature gate answers from the platform's token service and system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class DdtGateTest {
    /** Feature bits each role is let through by: 1 Acme employee, 2 external beta tester, 4 carrier tester. */
    private static final int EMPLOYEE = 1;
    private static final int EXTERNAL = 2;
    private static final int CARRIER = 4;

    /**
     * One fake per test instance, handed to the service manager in setUp; tests steer the gate by
     * writing its fields directly.
     */
    private final TokenService tokens = new TokenService();

    /** The platform's token service, holding at most the "ddt.tkn" token. */
    static class TokenService extends ITokenService.Stub {
        /**
         * Volatile, so writes made on the test thread are seen by whichever thread the gate reads
         * them on.
         */
        volatile boolean present;
        volatile String payload;

        @Override
        public int isTokenPresent(String name) {
            // Returns 1 only for "ddt.tkn" while present is set; any other name, or an absent
            // token, gives 0.
            return "ddt.tkn".equals(name) && present ? 1 : 0;
        }

        @Override
        public String getTokenPayload(String name) {
            // Stays null until a test sets it; the second test relies on this to present a token
            // that cannot be read.
            return "ddt.tkn".equals(name) ? payload : null;
        }
    }

    @Before
    public void setUp() {
        ShadowServiceManager.addBinderService("TokenService", ITokenService.class, tokens);
        // Starting from a device that is not insecure makes the no-token case refuse by default.
        ShadowSystemProperties.override("ro.boot.binfo.bbss_insecure", "false");
    }

    @Test
    public void tokenRoleOpensItsFeatures() {
        tokens.present = true;
        tokens.payload = "role=carrier;exp=never";
        assertTrue(DdtGate.isDdtPermitted(CARRIER));
        // Carrier role: CARRIER | EXTERNAL passes and EXTERNAL | EMPLOYEE fails, so a mask passes
        // when it holds the role's bit; a mask of 0 also passes.
        assertTrue(DdtGate.isDdtPermitted(CARRIER | EXTERNAL));
        assertFalse(DdtGate.isDdtPermitted(EXTERNAL | EMPLOYEE));
        assertTrue(DdtGate.isDdtPermitted(0));

        tokens.payload = "role=ext";
        assertTrue(DdtGate.isDdtPermitted(EXTERNAL));
        assertFalse(DdtGate.isDdtPermitted(CARRIER));

        tokens.payload = "role=staff";
        assertTrue(DdtGate.isDdtPermitted(EMPLOYEE));
        assertFalse(DdtGate.isDdtPermitted(CARRIER | EXTERNAL));

        // Diagnostics switched off on the device close every feature.
        ShadowSystemProperties.override("diag.enabled", "0");
        assertFalse(DdtGate.isDdtPermitted(EMPLOYEE));
    }

    @Test
    public void withoutTokenOnlyAnInsecureDeviceIsLetThrough() {
        assertFalse(DdtGate.isDdtPermitted(0));
        assertFalse(DdtGate.isDdtPermitted(CARRIER));

        // With no token present, only this insecure flag lets a request through.
        ShadowSystemProperties.override("ro.boot.binfo.bbss_insecure", "true");
        assertTrue(DdtGate.isDdtPermitted(CARRIER));
        ShadowSystemProperties.override("diag.enabled", "0");
        assertFalse(DdtGate.isDdtPermitted(CARRIER));

        // A token whose payload cannot be read is refused even there.
        ShadowSystemProperties.override("diag.enabled", "1");
        tokens.present = true;
        assertFalse(DdtGate.isDdtPermitted(CARRIER));
    }

    @Test
    public void onlyALabFlavorOffTheProductionLineIsALabBuild() {
        ShadowSystemProperties.override("ro.boot.inproductionflag", "true");
        ShadowSystemProperties.override("ro.build.flavor", "full-user");
        // Cleared so isSfilabBuild answers from the two properties set above.
        ReflectionHelpers.setStaticField(DdtGate.class, "sfilabState", -1);
        assertFalse(DdtGate.isSfilabBuild());

        ShadowSystemProperties.override("ro.boot.inproductionflag", "false");
        ShadowSystemProperties.override("ro.build.flavor", "sfilab-userdebug");
        ReflectionHelpers.setStaticField(DdtGate.class, "sfilabState", -1);
        assertTrue(DdtGate.isSfilabBuild());
    }
}
