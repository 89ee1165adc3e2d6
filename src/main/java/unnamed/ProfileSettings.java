package unnamed;

/**
 * The personal profile of the survey pages 82 and 83: the PIN, the chosen mode and the birth date
 * as day, month and year. The keys are the field names of the profile request and reply.
 */
public final class ProfileSettings {
    public static String nameKey = "";
    public static String codeKey = "";
    public static String titleKey = "";
    public static String subtitleKey = "";
    public static String footerKey = "";

    public String name;
    public String code;
    public String title;
    public String subtitle;
    public String footer;

    public ProfileSettings() {
    }
}
