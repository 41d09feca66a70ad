/*
 * Holds billing, trial-expiration and over-the-air notification settings as public mutable static
 * fields, with no methods, so any code can read or replace them at runtime. Unset values are
 * marked with null for strings and -1 for counts and the date, while the launch limit and expiry
 * message start with usable values.
 */
package com.brabetix.billing.midp;

public class MasUrl
{
    public static String MAS_PACKET_BASE_BILLING_URL;
    public static String MAS_SUBSCRIPTION_BASE_BILLING_URL;

    public static String MAS_PRELOAD_APP_BASE_BILLING_URL;
    /**
     * A value of -1 means no try count has been configured.
     */
    public static int MAS_PRELOAD_APP_TRY_TIMES;
    public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL;
    public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES;
    public static String OTA_NOTIFICATION_RECORD_STORE;
    public static String OTA_NOTIFICATION_URL;
    /**
     * Stays -1 until assigned elsewhere.
     */
    public static long MAS_EXPIRATION_DATE;
    public static int MAS_EXPIRATION_LAUNCHES = 1;
    public static String DISPLAY_MESSAGE = "This trial application has expired. Please download the full version";

    public static String MAS_PERMITRUN_URL = "http://mbox.monternet.com/4g/w?d=Nokia3108&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DPERMITRUN_KEY_PLACEHOLDER";
    public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE;
    public static String MAS_CLIENT_TIMED_EXPIRATION_URL;
    public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL;
    public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL;

    static {
        // Runs once at class load, after the declarations above, so the explicit nulls and -1
        // values override nothing that already had an initializer.
        MAS_PACKET_BASE_BILLING_URL=null;
        MAS_SUBSCRIPTION_BASE_BILLING_URL=null;

        MAS_PRELOAD_APP_BASE_BILLING_URL=null;
        MAS_PRELOAD_APP_TRY_TIMES=-1;
        MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL=null;
        MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES=-1;
        OTA_NOTIFICATION_RECORD_STORE=null;
        OTA_NOTIFICATION_URL=null;
        MAS_EXPIRATION_DATE=-1;
        DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE=null;
        MAS_CLIENT_TIMED_EXPIRATION_URL=null;
        CLIENT_TIMED_DECLINE_BUTTON_LABEL=null;
        CLIENT_TIMED_PURCHASE_BUTTON_LABEL=null;
    }

}
