/*
 * Route constants for the command endpoints; SIGN is the POST path that signRoute handles under
 * each signature controller's base route.
 */
package info.seltanix.awsign.controller;

public final class CommandRoutes {

    public static final String SIGN = "/sign";
    public static final String STORE_DOCUMENT = "/store-document";
    public static final String VERIFY = "/verify";
    public static final String TEST_VERIFICATION_SERVICE = "/test-verification-service";

    private CommandRoutes() {
    }
}
