/*
 * Holds the command ids as constants only. They are compared against CommandResult ids and used as
 * prefixes for message keys.
 */
package info.seltanix.awsign.view;

public final class Commands {

    public static final String CONNECT = "connect";
    public static final String SIGN = "sign";
    public static final String VERIFY = "verify";
    public static final String TEST_VERIFICATION_SERVICE = "testVerificationService";
    public static final String TEST_PROXY = "testProxy";

    private Commands() {
    }

}
