package info.seltanix.awsign.controller;

/** Routes usable by redirects in the application. */
public final class Routes {

    /** Signature route. */
    public static final String SIGNATURE = "/signature";

    /** Verification route. */
    public static final String VERIFICATION = "/verification";

    /** Settings route. */
    public static final String SETTINGS = "/settings";

    private Routes() {}
}
