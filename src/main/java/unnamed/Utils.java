package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import ralbezo.Ralbezo;

/**
 * Static helpers shared by the screens: text, numbers, arrays, device probes and the start-up
 * image check.
 */
public final class Utils {

    /** Height of the Spacer placed between the sections of a form. */
    public static final int spacerHeight = 10;

    /** Labels of the plan rules; rule n is shown as element n-1. */
    public static String[] ruleLabels = new String[]{LangStrings.getString(2027), LangStrings.getString(2028), LangStrings.getString(2029), LangStrings.getString(2030)};

    private static int screenWidth = -1;

    private static Random random;

    private static Image readIcon;

    private static Image unreadIcon;

    /* ---------- strings ---------- */

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String orDefault(String s, String def) {
        return s == null ? def : s;
    }

    /** Trims the text; null stays null. */
    public static String normalize(String s) {
        return s == null ? null : s.trim();
    }

    /** Drops spaces and the usual separators, so "333 12-34" and "3331234" match. */
    public static String sanitize(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && c != '-' && c != '.' && c != '/' && c != '(' && c != ')' && c != '\t') {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Replaces every occurrence of find in one left-to-right pass. With caseSensitive false the
     * match ignores case. An empty find leaves the text as it is.
     */
    public static String replace(String text, String find, String repl, boolean caseSensitive) {
        if (text == null || isEmpty(find)) {
            return text;
        }
        String source = caseSensitive ? text : text.toLowerCase();
        String key = caseSensitive ? find : find.toLowerCase();
        StringBuffer buf = new StringBuffer();
        int from = 0;
        int at;
        while ((at = source.indexOf(key, from)) != -1) {
            buf.append(text.substring(from, at)).append(repl);
            from = at + key.length();
        }
        buf.append(text.substring(from));
        return buf.toString();
    }

    /** Splits on sep; null or empty input gives null. */
    public static String[] split(String s, String sep) {
        if (isEmpty(s)) {
            return null;
        }
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        return toStringArray(parts);
    }

    public static String join(String[] items, String sep) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                buf.append(sep);
            }
            buf.append(items[i]);
        }
        return buf.toString();
    }

    /**
     * The senders to pick from: the configured label first, then every other sender once.
     */
    public static String[] filterLabels(String[] senders, String label) {
        Vector out = new Vector();
        out.addElement(label);
        for (int i = 0; i < senders.length; i++) {
            String s = senders[i].trim();
            if (s.length() > 0 && !out.contains(s)) {
                out.addElement(s);
            }
        }
        return toStringArray(out);
    }

    /** URL-encodes the UTF-8 bytes of the value; letters, digits and "-_.~" stay as they are. */
    public static String escape(String v) {
        if (v == null) {
            return "";
        }
        try {
            return escape(v.getBytes("UTF-8"));
        } catch (Exception e) {
            return escape(v.getBytes());
        }
    }

    public static String escape(byte[] v) {
        if (v == null) {
            return "";
        }
        String hex = "0123456789ABCDEF";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < v.length; i++) {
            int b = v[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                buf.append((char) b);
            } else {
                buf.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
            }
        }
        return buf.toString();
    }

    /** Decodes %XX sequences as UTF-8; '+' is kept. Null stays null. */
    public static String urlDecode(String v) {
        if (v == null || v.indexOf('%') == -1) {
            return v;
        }
        byte[] out = new byte[v.length()];
        int n = 0;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '%' && i + 2 < v.length()) {
                int hi = Character.digit(v.charAt(i + 1), 16);
                int lo = Character.digit(v.charAt(i + 2), 16);
                if (hi != -1 && lo != -1) {
                    out[n++] = (byte) ((hi << 4) + lo);
                    i += 2;
                    continue;
                }
            }
            if (c < 0x80) {
                out[n++] = (byte) c;
            } else {
                // a character that was never encoded keeps its own UTF-8 bytes
                byte[] raw;
                try {
                    raw = String.valueOf(c).getBytes("UTF-8");
                } catch (Exception e) {
                    raw = String.valueOf(c).getBytes();
                }
                if (n + raw.length > out.length) {
                    byte[] grown = new byte[out.length + raw.length + 16];
                    System.arraycopy(out, 0, grown, 0, n);
                    out = grown;
                }
                System.arraycopy(raw, 0, out, n, raw.length);
                n += raw.length;
            }
        }
        try {
            return new String(out, 0, n, "UTF-8");
        } catch (Exception e) {
            return new String(out, 0, n);
        }
    }

    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** One '*' for each character of the secret. */
    public static String mask(String secret) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; secret != null && i < secret.length(); i++) {
            buf.append('*');
        }
        return buf.toString();
    }

    /**
     * The duplicate key of a number: its international form without separators, so "+39 333..."
     * and "333..." give the same key.
     */
    public static String keyOf(String number) {
        return applyPrefix(sanitize(number), Settings.getInstance().getPrefix());
    }

    /** {first, last} split at the first space, or null when there is no name. */
    public static String[] splitName(String full) {
        full = normalize(full);
        if (isEmpty(full)) {
            return null;
        }
        int at = full.indexOf(' ');
        if (at == -1) {
            return new String[]{full, ""};
        }
        return new String[]{full.substring(0, at), full.substring(at + 1).trim()};
    }

    /** The server gives the sender as "+39..."; it is stored in the "0039..." form. */
    public static String toStoredNumber(String v) {
        if (v != null && v.startsWith("+")) {
            return "00" + v.substring(1);
        }
        return v;
    }

    /**
     * Cuts the text into lines that fit the widths: firstWidth for the first line, width for the
     * others. With breakWords set, a word wider than a line is cut as well.
     */
    public static String[] wrapText(String text, Font f, int firstWidth, int width, boolean breakWords) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int max = firstWidth;
        int from = 0;
        while (from < text.length()) {
            int end = text.indexOf(' ', from);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(from, end);
            from = end + 1;
            String candidate = line.length() == 0 ? word : line.toString() + " " + word;
            if (f.stringWidth(candidate) <= max) {
                line.setLength(0);
                line.append(candidate);
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                max = width;
            }
            while (breakWords && word.length() > 1 && f.stringWidth(word) > max) {
                int n = word.length() - 1;
                while (n > 1 && f.substringWidth(word, 0, n) > max) {
                    n--;
                }
                lines.addElement(word.substring(0, n));
                word = word.substring(n);
                max = width;
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return toStringArray(lines);
    }

    /* ---------- phone numbers and recipients ---------- */

    /**
     * Puts a number in international form: "+" becomes "00", and a number without "00" gets the
     * stored prefix (for example "0039") in front. Empty numbers stay empty.
     */
    public static String applyPrefix(String number, String prefix) {
        if (isEmpty(number)) {
            return number;
        }
        if (number.startsWith("+")) {
            return "00" + number.substring(1);
        }
        if (number.startsWith("00") || isEmpty(prefix)) {
            return number;
        }
        return prefix + number;
    }

    /** The address-book name for the number, or the number itself when there is none. */
    public static String shortenNumber(String number) {
        KeyValueRecord contact = findContact(number);
        if (contact != null && !isEmpty(contact.name)) {
            return contact.name;
        }
        return number;
    }

    /**
     * A service number as the BN record keeps it: "00" before the international number the service
     * sends ("39..." becomes "0039..."); ServerResponseHandler.checkAllowedList strips the two
     * characters again before it compares.
     */
    public static String toBuzzNumber(String number) {
        return "00" + number;
    }

    /** The international form for display: "0039..." is shown as "+39...". */
    public static String formatPhoneNumber(String number) {
        number = sanitize(number);
        if (number != null && number.startsWith("00")) {
            return "+" + number.substring(2);
        }
        return number;
    }

    /**
     * Checks the length of a number: 6 to 15 digits after an optional '+'. An empty number is
     * left to the callers.
     */
    public static void checkNumber(String n) throws ServiceException {
        if (isEmpty(n)) {
            return;
        }
        int digits = n.startsWith("+") ? n.length() - 1 : n.length();
        if (digits < 6 || digits > 15) {
            throw new ServiceException(LangStrings.getString(2077));
        }
    }

    /** An optional leading '+' followed by digits only. */
    public static boolean isPhoneNumber(String n) {
        if (isEmpty(n)) {
            return false;
        }
        int i = n.charAt(0) == '+' ? 1 : 0;
        if (i == n.length()) {
            return false;
        }
        for (; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** False for text that is no number; a number of the wrong length throws. */
    public static boolean isValidNumber(String n) throws ServiceException {
        if (!isPhoneNumber(n)) {
            return false;
        }
        checkNumber(n);
        return true;
    }

    /** Like isValidNumber, but any bad number throws. */
    public static boolean validatePhone(String n) throws ServiceException {
        if (!isValidNumber(n)) {
            throw new ServiceException(LangStrings.getString(2077));
        }
        return true;
    }

    /** An e-mail address: some text, '@', then a domain with a dot. */
    public static boolean isValidContact(String s) {
        if (isEmpty(s) || s.indexOf(' ') != -1) {
            return false;
        }
        int at = s.indexOf('@');
        int dot = s.lastIndexOf('.');
        return at > 0 && at == s.lastIndexOf('@') && dot > at + 1 && dot < s.length() - 1;
    }

    /** An international prefix: "+" and 1 to 4 digits, or "00" and 1 to 4 digits. */
    public static boolean isValidPrefix(String prefix) {
        if (!isPhoneNumber(prefix)) {
            return false;
        }
        if (prefix.startsWith("+")) {
            return prefix.length() >= 2 && prefix.length() <= 5 && prefix.charAt(1) != '0';
        }
        return prefix.startsWith("00") && prefix.length() >= 3 && prefix.length() <= 6 && prefix.charAt(2) != '0';
    }

    public static long parseNumber(String s) {
        return Long.parseLong(s);
    }

    /** The record id of the recipient with this number, or -1 when there is none. */
    public static int findContactIdByNumber(String number) {
        try {
            Contact2 contact = Dispatcher.findRecipientByNumber(number);
            return contact == null ? -1 : contact.id;
        } catch (AbortException e) {
            return -1;
        }
    }

    /** The address-book entry of the number, or null. */
    public static KeyValueRecord findContact(String number) {
        try {
            return Dispatcher.getContact(Dispatcher.findContactId(number));
        } catch (AbortException e) {
            return null;
        }
    }

    /** The stored recipient with this number, or a new one. */
    public static Contact2 toRecipient(String number) {
        try {
            Contact2 contact = Dispatcher.findRecipientByNumber(number);
            if (contact != null) {
                return contact;
            }
        } catch (AbortException e) {
        }
        return new Contact2(number);
    }

    /* ---------- arrays ---------- */

    public static int[] toIntArray(Vector v) {
        int[] out = new int[v.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return out;
    }

    public static String[] toStringArray(Vector v) {
        String[] out = new String[v.size()];
        for (int i = 0; i < out.length; i++) {
            Object o = v.elementAt(i);
            out[i] = o == null ? null : o.toString();
        }
        return out;
    }

    public static Vector toVector(String[] items) {
        Vector v = new Vector();
        for (int i = 0; items != null && i < items.length; i++) {
            v.addElement(items[i]);
        }
        return v;
    }

    /** Two null arrays are equal; elements are compared null-safe. */
    public static boolean arraysEqual(String[] a, String[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!equal(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    public static boolean contains(int v, int[] a) {
        return indexOfValue(v, a) != -1;
    }

    public static int indexOfValue(int v, int[] a) {
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The ids with v first and the others after it in their order: the chosen account leads
     * (callers read element 0 as the current one, and EditorForm2 reorders its labels by id).
     */
    public static int[] moveToFront(int[] ids, int v) {
        int n = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != v) {
                n++;
            }
        }
        boolean found = n < ids.length;
        int[] out = new int[found ? n + 1 : n];
        n = 0;
        if (found) {
            out[n++] = v;
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != v) {
                out[n++] = ids[i];
            }
        }
        return out;
    }

    /** The accounts without those of this type. */
    public static SmsMessage[] trimItems(SmsMessage[] items, int type) {
        if (items == null) {
            return null;
        }
        Vector kept = new Vector();
        for (int i = 0; i < items.length; i++) {
            if (items[i].type != type) {
                kept.addElement(items[i]);
            }
        }
        SmsMessage[] out = new SmsMessage[kept.size()];
        kept.copyInto(out);
        return out;
    }

    /** The ids from firstId on; all of them when firstId is not listed. */
    public static int[] trimIds(int[] ids, int firstId) {
        int at = indexOfValue(firstId, ids);
        if (at <= 0) {
            return ids;
        }
        int[] out = new int[ids.length - at];
        System.arraycopy(ids, at, out, 0, out.length);
        return out;
    }

    /* ---------- accounts ---------- */

    /**
     * The credits of an account count the current day only. A count from an earlier day is reset
     * here; true means the account changed and must be saved with saveAccounts.
     */
    public static boolean resetStaleCredits(SmsMessage message) {
        if (message.credits == 0) {
            return false;
        }
        Calendar last = Calendar.getInstance();
        last.setTime(new Date(message.timestamp));
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR) && now.get(Calendar.MONTH) == last.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        message.credits = 0;
        return true;
    }

    /** Saves the accounts that resetStaleCredits reset. */
    public static void saveAccounts(SmsMessage[] messages) {
        Dispatcher.saveDeliveries(messages, false);
    }

    public static boolean isExpired(long time) {
        return time < System.currentTimeMillis();
    }

    /** The recipients that the service flagged as its users, as Ralbezo.countUnread counts them. */
    public static int pendingCount() {
        return Ralbezo.unreadCount;
    }

    /** The number of stored recipients (five strings each in Ralbezo's list). */
    public static int getProfileCount() {
        String[] items = Ralbezo.getItems();
        return items == null ? 0 : items.length / 5;
    }

    /* ---------- device and UI ---------- */

    public static int getScreenWidth() {
        if (screenWidth == -1) {
            screenWidth = new Canvas() {
                protected void paint(Graphics g) {
                }
            }.getWidth();
        }
        return screenWidth;
    }

    public static Image readIcon() {
        if (readIcon == null) {
            readIcon = loadImage("8.png");
        }
        return readIcon;
    }

    public static Image unreadIcon() {
        if (unreadIcon == null) {
            unreadIcon = loadImage("9.png");
        }
        return unreadIcon;
    }

    /** The image from the jar, else the downloaded one; null when neither exists. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name);
        } catch (Exception e) {
            try {
                return Dispatcher.getImage(name);
            } catch (Exception e2) {
                return null;
            }
        }
    }

    public static Utils getSoundPlayer() {
        return new Utils();
    }

    /** Plays the jar sound once; without sound support the alarm tone is used. */
    public void play(String resource, Display display) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            Player player = Manager.createPlayer(in, "audio/mpeg");
            player.start();
        } catch (Exception e) {
            javax.microedition.lcdui.AlertType.ALARM.playSound(display);
        }
    }

    /** True when the system property is set. */
    public static boolean hasSystemProperty(String key) {
        return getSystemProperty(key) != null;
    }

    public static String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean detectFileApi() {
        return hasSystemProperty("microedition.io.file.FileConnection.version") || hasClass("javax.microedition.io.file.FileConnection");
    }

    public static boolean detectSmsApi() {
        return hasClass("javax.wireless.messaging.MessageConnection");
    }

    public static boolean detectMediaApi() {
        return hasSystemProperty("microedition.media.version") || hasClass("javax.microedition.media.Manager");
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** The SIM number that the jad gives, and the credits used so far (null while none). */
    public static SessionData getSessionInfo() {
        int credits = Settings.getInstance().getCredits();
        return new SessionData(Ralbezo.getInstance().getAppProperty("ralbezo_phonenumber"), credits > 0 ? String.valueOf(credits) : null);
    }

    /** A code of the device model: the hash of the platform name, 0 when it is unknown. */
    public static int getDeviceCode() {
        String platform = getSystemProperty("microedition.platform");
        return platform == null ? 0 : platform.hashCode() & 0x7fffffff;
    }

    /** The snapshot encoding: the first one the phone lists, or null for its default. */
    public static String getSnapshotEncoding() {
        String encodings = getSystemProperty("video.snapshot.encodings");
        if (isEmpty(encodings)) {
            return null;
        }
        int end = encodings.indexOf(' ');
        return end == -1 ? encodings : encodings.substring(0, end);
    }

    /** The picture type that goes with the payload: 1 JPEG, 2 PNG, 0 the device default. */
    public static int getPayloadType() {
        String encoding = getSnapshotEncoding();
        if (encoding == null) {
            return 0;
        }
        encoding = encoding.toLowerCase();
        if (encoding.indexOf("jpeg") != -1 || encoding.indexOf("jpg") != -1) {
            return 1;
        }
        return encoding.indexOf("png") != -1 ? 2 : 0;
    }

    /** A random generator; seed 0 means a time-based seed. */
    public static Random createRandom(long seed) {
        return seed == 0 ? new Random() : new Random(seed);
    }

    /** A value from lo to hi, both included. */
    public static int randomInt(Random r, int lo, int hi) {
        return lo + r.nextInt(hi - lo + 1);
    }

    /** A non-negative request nonce. */
    public static int randomInt() {
        if (random == null) {
            random = new Random();
        }
        return random.nextInt() & 0x7fffffff;
    }

    /** "dd/MM/yyyy HH:mm". */
    public static String formatTime(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer buf = new StringBuffer();
        appendTwo(buf, c.get(Calendar.DAY_OF_MONTH)).append('/');
        appendTwo(buf, c.get(Calendar.MONTH) + 1).append('/');
        buf.append(c.get(Calendar.YEAR)).append(' ');
        appendTwo(buf, c.get(Calendar.HOUR_OF_DAY)).append(':');
        appendTwo(buf, c.get(Calendar.MINUTE));
        return buf.toString();
    }

    private static StringBuffer appendTwo(StringBuffer buf, int v) {
        if (v < 10) {
            buf.append('0');
        }
        return buf.append(v);
    }

    /* ---------- start-up image check ---------- */

    /** Without images in the jar, the images are downloaded again; that ends on the main screen. */
    public static void beginImageCheck() {
        if (!Ralbezo.hasImages) {
            new OptionsScreen(Ralbezo.getInstance()).startImageDownload(true, false);
        }
    }

    /** The start-up work is done: the next start goes straight to the main screen. */
    public static void finishImageCheck() {
        Settings.getInstance().setErrorCode(105);
    }

    /**
     * Called with the page's code when the update page (79) is left. Nothing in the code opens that
     * page or reads the code, so leaving it does nothing more.
     */
    public static void exitAction(int code) {
    }
}
