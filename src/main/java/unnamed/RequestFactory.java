/*
 * Builds the Request objects that the client sends, each with a text payload made of key and value
 * fields. Most builders call beginPayload for the common header fields, then append username and
 * password from the Settings singleton and their own fields through appendField, appendBytesField
 * or appendEntries. The Request is then created with a first argument, the payload and a host: the
 * server host for most, the mobile host for the text requests and the PS host for the two builders
 * without a header. Wrapper methods such as login pick a builder and set its action code. The
 * three build*Text methods instead produce a line that starts with the operator name.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import ralbezo.Ralbezo;

public class RequestFactory {
    /**
     * Instances hold only this key and value pair; none of the static builders read it.
     */
    private String key;
    private Object value;

    public RequestFactory(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final Object getValue() {
        return value;
    }

    public RequestFactory() {
    }

    /**
     * Header only, with a timeout of 15000 ms (15 seconds).
     */
    public static Request newDefaultRequest() {
        StringBuffer buf = beginPayload("");
        Request req = new Request("", buf.toString(), Settings.getInstance().getServerHost());
        req.timeoutMs = 15000;
        return req;
    }

    /**
     * The password field is added only when the stored password is not blank, and the system
     * property only when it is present and not empty; includeSystemInfo adds the device fields and
     * capability mask through appendSystemInfo.
     */
    public static Request newStatusRequest(boolean includeRevision, boolean includeSystemInfo) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        if (!Utils.isBlank(Settings.getInstance().getPassword()))
            appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", "");
        if (includeRevision)
            appendField(payload, "", "");
        String ua = Utils.getSystemProperty("");
        if (ua != null && ua.length() != 0)
            appendField(payload, "", ua);
        if (includeSystemInfo)
            appendSystemInfo(payload);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Credentials come from the arguments, not from Settings; a null password becomes the
     * orDefault fallback, and source and prefix are optional fields. login builds on this and
     * passes its username as phoneNumber.
     */
    public static Request newNumberRequest(String phoneNumber, String password, String source, String prefix) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", phoneNumber);
        appendField(payload, "", Utils.orDefault(password, ""));
        if (!Utils.isBlank(source))
            appendField(payload, "", source);
        if (!Utils.isBlank(prefix))
            appendField(payload, "", prefix);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Exactly one of username or the sanitized email is sent, with username preferred when it is
     * not blank; sendName chooses between two constant fields, so one of them is always present.
     */
    public static Request newContactRequest(
            String phoneNumber, String firstName, String lastName, String username, String email, String extra,
            boolean sendName) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", phoneNumber);
        if (!Utils.isBlank(firstName))
            appendField(payload, "", Utils.orDefault(firstName, ""));
        if (!Utils.isBlank(lastName))
            appendField(payload, "", lastName);
        if (!Utils.isBlank(username))
            appendField(payload, "", username);
        else
            appendField(payload, "", Utils.sanitize(email));
        if (!Utils.isBlank(extra))
            appendField(payload, "", extra);
        if (sendName)
            appendField(payload, "", "");
        else
            appendField(payload, "", "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * The session id field is appended only when sessionId is not blank and differs from the
     * literal it is compared with.
     */
    public static Request newSessionRequest(String sessionId) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        if (!Utils.isBlank(sessionId) && !sessionId.equals(""))
            appendField(payload, "", sessionId);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * A non-blank signature is sanitized and sent in place of original; original is sent unchanged
     * only when there is no signature. category and flag are always appended.
     */
    public static Request newMessageRequest(String original, String signature, String category, String flag) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        if (!Utils.isBlank(signature))
            appendField(payload, "", Utils.sanitize(signature));
        else
            appendField(payload, "", original);
        appendField(payload, "", category);
        appendField(payload, "", flag);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Every request carries a fresh Utils.randomInt value; ts3 is sent only when positive, so
     * passing 0 omits it.
     */
    public static Request newTimedRequest(long ts1, long ts2, long ts3, boolean includeStatus) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", Long.toString(ts1));
        appendField(payload, "", Long.toString(ts2));
        appendField(payload, "", Integer.toString(Utils.randomInt()));
        if (ts3 > 0)
            appendField(payload, "", String.valueOf(ts3));
        if (includeStatus)
            appendField(payload, "", "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Goes to the mobile host and is marked retryable; the payload text comes before the url.
     */
    public static Request newTextRequest(String url, String payloadText) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", payloadText);
        appendField(payload, "", url);
        Request req = new Request("", payload.toString(), Settings.getInstance().getMobileHost());
        req.retryable = true;
        return req;
    }

    /**
     * Same host as newTextRequest, but this builder leaves the retry flag unset.
     */
    public static Request newTextOnlyRequest(String payloadText) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", payloadText);
        return new Request("", payload.toString(), Settings.getInstance().getMobileHost());
    }

    /**
     * Credentials, then one group of fields for each session through appendEntries, then an
     * optional reply field.
     */
    public static Request newItemsRequest(SessionRecord[] sessions, boolean includeReply) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendEntries(payload, sessions, "");
        if (includeReply)
            appendField(payload, "", "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * number is appended before ownerName, both sanitized and optional; groupId is always sent as
     * decimal text before the query entries. saveProfile passes alias as ownerName and prefix as
     * number.
     */
    public static Request newRecipientsRequest(String ownerName, String number, QueryRequest[] queries, int groupId) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        if (!Utils.isBlank(number))
            appendField(payload, "", Utils.sanitize(number));
        if (!Utils.isBlank(ownerName))
            appendField(payload, "", Utils.sanitize(ownerName));
        appendField(payload, "", groupId + "");
        appendEntries(payload, queries, "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * The optional flag field comes before the contact entries; saveContacts and purchase both use
     * this builder and differ only in the action code they set.
     */
    public static Request newEntriesRequest(MultiValueContact[] contacts, boolean includeFlag) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        if (includeFlag)
            appendField(payload, "", "");
        appendEntries(payload, contacts, "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * extra is used twice: as the last header field and as the Request's first argument.
     * newPingRequest, newBlankRequest and newHeartbeatRequest all delegate here.
     */
    public static Request newPayloadRequest(String extra) {
        StringBuffer payload = beginPayload(extra);
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        return new Request(extra, payload.toString(), Settings.getInstance().getServerHost());
    }

    public static Request newPingRequest() {
        return newPayloadRequest("");
    }

    /**
     * Carries only the given username after the header, with no password; passwordCheck builds on
     * it.
     */
    public static Request newKeyRequest(String username) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", username);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * The boolean is sent as one of two constant texts.
     */
    public static Request newFlagRequest(boolean value) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", value ? "" : "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Sends text and message entries after the credentials; when binaryData is given it is Base64
     * encoded into one field, followed by dataSize exactly as passed, not recomputed from the
     * array. The System.gc calls bracket the encoding, which builds a string about a third longer
     * than the data. longTimeout raises the timeout to 120000 ms; otherwise Request's own default
     * applies.
     */
    public static Request newBinaryRequest(
            String text, SmsMessage[] messages, byte[] binaryData, int dataSize, boolean longTimeout) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", text);
        appendEntries(payload, messages, "");
        if (binaryData != null) {
            System.gc();
            String encoded = new String(Base64Codec.encode(binaryData));
            appendField(payload, "", encoded);
            System.gc();
            appendField(payload, "", Integer.toString(dataSize));
        }
        Request req = new Request("", payload.toString(), Settings.getInstance().getServerHost());
        if (longTimeout)
            req.timeoutMs = 120000;
        return req;
    }

    /**
     * Unlike newRecipientsRequest, the group id here is appended after the contact entries, and
     * the name field is not sanitized.
     */
    public static Request newBulkRequest(String recipient, Contact2[] contacts, int groupId, String name) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        if (!Utils.isBlank(recipient))
            appendField(payload, "", Utils.sanitize(recipient));
        if (!Utils.isBlank(name))
            appendField(payload, "", name);
        appendEntries(payload, contacts, "");
        appendField(payload, "", Integer.toString(groupId));
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Sends no password: username, the text (null becomes the orDefault fallback), a constant
     * chosen by enabled, and an optional extra.
     */
    public static Request newOptionRequest(String text, boolean enabled, String extra) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(text, ""));
        if (enabled)
            appendField(payload, "", "");
        else
            appendField(payload, "", "");
        if (!Utils.isBlank(extra))
            appendField(payload, "", extra);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Field order differs from parameter order: arg3 is sent first, then arg1, arg2 and arg4 to
     * arg8, then arg9 as decimal text.
     */
    public static Request newFullRequest(
            String arg1, String arg2, String arg3, String arg4, String arg5,
            String arg6, String arg7, String arg8, int arg9) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", arg3);
        appendField(payload, "", arg1);
        appendField(payload, "", arg2);
        appendField(payload, "", arg4);
        appendField(payload, "", arg5);
        appendField(payload, "", arg6);
        appendField(payload, "", arg7);
        appendField(payload, "", arg8);
        appendField(payload, "", arg9 + "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    public static Request newSimpleRequest(String value) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", value);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * arg2 becomes the Request's first argument rather than a payload field; the byte arrays are
     * appended in the order arg1, arg4, arg3.
     */
    public static Request newByteRequest(byte[] arg1, String arg2, byte[] arg3, byte[] arg4) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendBytesField(payload, "", arg1);
        appendBytesField(payload, "", arg4);
        appendBytesField(payload, "", arg3);
        return new Request(arg2, payload.toString(), Settings.getInstance().getServerHost());
    }

    public static Request newBlankRequest() {
        return newPayloadRequest("");
    }

    /**
     * The password comes from the argument and is skipped when blank; flags is sent before the
     * sanitized number, which falls back through orDefault when sanitize gives null.
     */
    public static Request newIndexedRequest(String password, String number, int flags) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        if (!Utils.isBlank(password))
            appendField(payload, "", Utils.orDefault(password, ""));
        appendField(payload, "", Integer.toString(flags));
        appendField(payload, "", Utils.orDefault(Utils.sanitize(number), ""));
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    public static Request newHeartbeatRequest() {
        return newPayloadRequest("");
    }

    public static Request newCountRequest(int arg1) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", arg1 + "");
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    public static Request newStatusOnlyRequest() {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Uses the ProfileSettings key constants as field keys; pin is optional, while mode, day,
     * month and year are always sent.
     */
    public static Request newProfileRequest(ProfileSettings profile) {
        StringBuffer payload = beginPayload("");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        if (!Utils.isBlank(profile.pin))
            appendField(payload, ProfileSettings.pinKey, profile.pin);
        appendField(payload, ProfileSettings.modeKey, profile.mode);
        appendField(payload, ProfileSettings.dayKey, profile.day);
        appendField(payload, ProfileSettings.monthKey, profile.month);
        appendField(payload, ProfileSettings.yearKey, profile.year);
        return new Request("", payload.toString(), Settings.getInstance().getServerHost());
    }

    /**
     * Has no beginPayload header and goes to the PS host. The max-chars setting is sent multiplied
     * by 60, so a setting of 10 gives 600, and each call includes a new random value.
     */
    public static Request newRegistrationRequest() {
        StringBuffer payload = new StringBuffer();
        appendField(payload, "", Ralbezo.versionMajor);
        appendField(payload, "", "");
        appendField(payload, "", Ralbezo.languageCode);
        appendField(payload, "", "");
        appendField(payload, "", Settings.getInstance().getUsername());
        appendField(payload, "", Utils.orDefault(Settings.getInstance().getPassword(), ""));
        appendField(payload, "", Integer.toString(Settings.getInstance().getMaxChars() * 60));
        appendField(payload, "", Long.toString(Settings.getInstance().getLastSentTime()));
        appendField(payload, "", Long.toString(Settings.getInstance().getLastCheckTime()));
        appendField(payload, "", Long.toString(Settings.getInstance().getLastUpdate()));
        appendField(payload, "", Integer.toString(Utils.randomInt()));
        return new Request("", payload.toString(), Settings.getInstance().getPsHost());
    }

    /**
     * A single field with no header, sent to the PS host.
     */
    public static Request newEmptyPayloadRequest() {
        StringBuffer payload = new StringBuffer();
        appendField(payload, "", "");
        return new Request("", payload.toString(), Settings.getInstance().getPsHost());
    }

    /**
     * From here each wrapper builds a request with one of the builders above and then sets its
     * action code; the payload is left as the builder made it.
     */
    public static Request login(String username, String password, String source, String prefix) {
        Request request = newNumberRequest(username, password, source, prefix);
        request.action = "e";
        return request;
    }

    public static Request passwordCheck(String username) {
        Request request = newKeyRequest(username);
        request.action = "f";
        return request;
    }

    public static Request updateCheck() {
        Request request = newBlankRequest();
        request.action = "ai";
        return request;
    }

    public static Request profile() {
        Request request = newHeartbeatRequest();
        request.action = "t";
        return request;
    }

    public static Request options(boolean accepted) {
        Request request = newFlagRequest(accepted);
        request.action = "v";
        return request;
    }

    public static Request saveContacts(MultiValueContact[] contacts, boolean includeFlag) {
        Request request = newEntriesRequest(contacts, includeFlag);
        request.action = "m";
        return request;
    }

    public static Request saveProfile(String alias, String prefix, QueryRequest[] entries, int mode) {
        // alias lands in the ownerName parameter and prefix in the number parameter of
        // newRecipientsRequest.
        Request request = newRecipientsRequest(alias, prefix, entries, mode);
        request.action = "u";
        return request;
    }

    public static Request confirm(String password, String number, int flags) {
        Request request = newIndexedRequest(password, number, flags);
        request.action = "y";
        return request;
    }

    public static Request invite(String code, boolean enabled, String inviteText) {
        Request request = newOptionRequest(code, enabled, inviteText);
        request.action = "z";
        return request;
    }

    public static Request purchase(MultiValueContact[] items, boolean includeFlag) {
        Request request = newEntriesRequest(items, includeFlag);
        request.action = "n";
        return request;
    }

    /**
     * Every builder above except newRegistrationRequest and newEmptyPayloadRequest starts from
     * this header: the Ralbezo counter, the major version, a constant, the language code, a
     * constant chosen by the auto-sync setting, and extra. The counter is read on each call.
     */
    public static StringBuffer beginPayload(String extra) {
        StringBuffer buf = new StringBuffer();
        appendField(buf, "", Integer.toString(Ralbezo.getCounter()));
        appendField(buf, "", Ralbezo.versionMajor);
        appendField(buf, "", "");
        appendField(buf, "", Ralbezo.languageCode);
        appendField(buf, "", Settings.getInstance().isAutoSync() ? "" : "");
        appendField(buf, "", extra);
        return buf;
    }

    /**
     * Each property field is added only when the property is present and not empty.
     */
    public static void appendSystemInfo(StringBuffer payload) {
        try {
            String model = Utils.getSystemProperty("");
            String carrier = Utils.getSystemProperty("");
            String lang = Utils.getSystemProperty("");
            if (model != null && model.length() != 0)
                appendField(payload, "", model);
            if (lang != null && lang.length() != 0)
                appendField(payload, "", lang);
            // Strings shorter than 8 characters are dropped; otherwise the character at index 5 is
            // kept with everything from index 7 on, so "ABCDEFGHIJ" becomes "FHIJ".
            if (carrier != null && carrier.length() != 0 && carrier.length() >= 8) {
                carrier = carrier.charAt(5) + carrier.substring(7);
                appendField(payload, "", carrier);
            }
            // Bit mask of the device capabilities.
            int flags = 0;
            // The bits start at 1 << 1, so bit 0 is never set; with only hasSmsApi and
            // hasPimVersion true the mask is 2 + 8 = 10.
            if (Ralbezo.hasSmsApi)
                flags += 1 << 1;
            if (Utils.hasSystemProperty(""))
                flags += 1 << 2;
            if (Ralbezo.hasPimVersion)
                flags += 1 << 3;
            if (Utils.hasSystemProperty(""))
                flags += 1 << 4;
            if (Utils.hasSystemProperty(""))
                flags += 1 << 5;
            if (Utils.hasSystemProperty(""))
                flags += 1 << 6;
            if (Utils.hasSystemProperty(""))
                flags += 1 << 7;
            if (Utils.hasSystemProperty(""))
                flags += 1 << 8;
            if (Utils.hasSystemProperty(""))
                flags += 1 << 9;
            // Any exception is swallowed, so fields appended before a failure stay and the mask
            // field can be missing.
            appendField(payload, "", Integer.toString(flags));
        } catch (Exception ignored) {
        }
    }

    /**
     * appendEntries accepts the SessionRecord, QueryRequest, MultiValueContact, SmsMessage and
     * Contact2 arrays passed above through its Request[] parameter, so those types are Request
     * subtypes. A null array adds nothing. For each element, every pair from its toHashtable map
     * becomes one field whose key is built from suffix, the element's position and the map key.
     */
    public static void appendEntries(StringBuffer payload, Request[] groups, String suffix) {
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                // Values are cast to String, so each map must hold only String values; keys come
                // out in the Hashtable's enumeration order, which is not fixed.
                Hashtable map = groups[i].toHashtable();
                for (Enumeration keys = map.keys(); keys.hasMoreElements(); ) {
                    String key = (String) keys.nextElement();
                    String value = (String) map.get(key);

                    StringBuffer line = new StringBuffer();
                    if (i >= 0)
                        line.append(suffix).append("").append(i).append("").append(key).append("");
                    else
                        line.append(suffix).append("").append(key).append("");
                    appendField(payload, line.toString(), value);

                }
            }
        }
    }

    /**
     * Joins the key and the escaped value, putting fixed text first whenever the buffer already
     * holds something, so the first field of a buffer gets no leading text; only the value goes
     * through Utils.escape, never the key.
     */
    public static void appendField(StringBuffer buf, String key, String value) {
        if (buf.length() != 0)
            buf.append("");
        buf.append(key).append("").append(Utils.escape(value));
    }

    /**
     * Same layout as appendField, but the value is the byte-array form passed to Utils.escape.
     */
    public static void appendBytesField(StringBuffer buf, String key, byte[] value) {
        if (buf.length() != 0)
            buf.append("");
        buf.append(key).append("").append(Utils.escape(value));
    }

    /**
     * Builds a text line rather than a Request: the operator name from Settings, a space, then
     * five fields ending in username and the password, with a null password replaced by the
     * orDefault fallback.
     */
    public static String buildSignedText(String username, String password) {
        StringBuffer buf = new StringBuffer();
        buf.append(Settings.getInstance().getOperator());
        buf.append(" ");
        StringBuffer fields = new StringBuffer();
        appendField(fields, "", "");
        appendField(fields, "", Ralbezo.versionMajor);
        appendField(fields, "", "");
        appendField(fields, "", username);
        appendField(fields, "", Utils.orDefault(password, ""));
        buf.append(fields.toString());
        return buf.toString();
    }

    /**
     * Same layout as buildSignedText: operator, a space and five fields ending in username and
     * password.
     */
    public static String buildTaggedText(String username, String password) {
        StringBuffer buf = new StringBuffer();
        buf.append(Settings.getInstance().getOperator());
        buf.append(" ");
        StringBuffer fields = new StringBuffer();
        appendField(fields, "", "");
        appendField(fields, "", Ralbezo.versionMajor);
        appendField(fields, "", "");
        appendField(fields, "", username);
        appendField(fields, "", Utils.orDefault(password, ""));
        buf.append(fields.toString());
        return buf.toString();
    }

    /**
     * Same layout as buildSignedText: operator, a space and five fields ending in username and
     * password.
     */
    public static String buildPrefixedText(String username, String password) {
        StringBuffer buf = new StringBuffer();
        buf.append(Settings.getInstance().getOperator());
        buf.append(" ");
        StringBuffer fields = new StringBuffer();
        appendField(fields, "", "");
        appendField(fields, "", Ralbezo.versionMajor);
        appendField(fields, "", "");
        appendField(fields, "", username);
        appendField(fields, "", Utils.orDefault(password, ""));
        buf.append(fields.toString());
        return buf.toString();
    }

    /**
     * Returns arg1 with one of two constant texts appended, chosen by arg2.
     */
    public static String wrapText(String arg1, boolean arg2) {
        StringBuffer buf = new StringBuffer(arg1);
        if (arg2)
            buf.append("");
        else
            buf.append("");
        return buf.toString();
    }
}
