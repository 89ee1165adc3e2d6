package unnamed;

/**
 * The personal profile of the survey pages 82 and 83: the PIN, the chosen mode and the birth date
 * as day, month and year. The keys are the field names of the profile request and reply.
 */
public final class ProfileSettings {
    public static String pinKey = "";
    public static String modeKey = "";
    public static String dayKey = "";
    public static String monthKey = "";
    public static String yearKey = "";

    public String pin;
    public String mode;
    public String day;
    public String month;
    public String year;

    public ProfileSettings() {
    }
}
