/*
 * Holds app-wide settings in static fields: init sets the organization, push app and preselected
 * brand values together, the push player id is set on its own, and aggregator mode is derived from
 * whether the organization id is null.
 */
package wash.rocket.xor.rocketwash.util;

@SuppressWarnings("all")
public class Constants {

    /**
     * Stays null until init runs, so isAggregator returns true before the first init call.
     */
    private static Integer ORGANIZATION_ID;
    private static String ONESIGNAL_APP_ID;
    private static Integer PRE_SELECTED_BRAND_ID;

    /**
     * init does not touch this field, so it keeps its value when init is called again.
     */
    private static String ONESIGNAL_PLAYER_ID;

    /**
     * Overwrites all three values on every call; passing null for organizationId switches the app to
     * aggregator mode.
     */
    public static void init(Integer organizationId,String onesignalAppId,Integer preSelectedBrandId)
    {
        ORGANIZATION_ID=organizationId;
        ONESIGNAL_APP_ID=onesignalAppId;
        PRE_SELECTED_BRAND_ID=preSelectedBrandId;
    }
    public static Integer getOrganizationId() {
        return ORGANIZATION_ID;
    }
    public static String getOnesignalAppId() {
        return ONESIGNAL_APP_ID;
    }



    public static String getOnesignalPlayerId() {
        return ONESIGNAL_PLAYER_ID;
    }

    public static void setOnesignalPlayerId(String onesignalPlayerId) {
        Constants.ONESIGNAL_PLAYER_ID = onesignalPlayerId;
    }
    public static boolean isAggregator() {
        return (ORGANIZATION_ID==null);
    }

    public static boolean isNotAggregator()
    {
        return !isAggregator();
    }

    public static Integer getPreSelectedBrandId()
    {
        return PRE_SELECTED_BRAND_ID;
    }

    @Deprecated
    public static final String SUCCESS ="success";

}
