/*
 * Holds a static enabled switch and a credential check. checkCredentials reads the username and
 * password from the Settings singleton, loading or creating it first. It throws ServiceException
 * with message 6021 when either is empty.
 */
package unnamed;

import ralbezo.Ralbezo;

public final class LoginGuard extends BaseView {
    private static boolean enabled = true;

    public LoginGuard(Ralbezo ralbezo) {
        super(ralbezo);
    }

    public static void checkCredentials() throws ServiceException {
        Settings settings = Settings.getInstance();
        String username = settings.getUsername();
        String password = settings.getPassword();
        if (Utils.isEmpty(username) || Utils.isEmpty(password)) {
            throw new ServiceException(LangStrings.getString(6021));
        }
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
