/*
 * Parses a server reply of the form key=value&key=value into a status code, a table of plain
 * parameters and a table of grouped values, and maps the status to a localized message. parse
 * picks each key's kind by its shape. A key without '_' is plain, and r sets the status. A key
 * ending in '_' appends to a ParamList, and one ending in a digit fills a ParamList slot. Any
 * other underscored key goes into a SettingsStore. Values are URL-decoded, empty values are
 * dropped, and the accessors only read what parse stored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResponseParser {

	/**
	 * Plain keys mapped to decoded String values.
	 */
	private Hashtable params = new Hashtable();
	/**
	 * Group name mapped to a ParamList or a SettingsStore; the first key seen for a name fixes
	 * which type it gets.
	 */
	private Hashtable groups = new Hashtable();
	/**
	 * Starts at 14, the same code that parse sets for an empty response.
	 */
	private int status = 14;

	public ResponseParser() {
	}

	/**
	 * Status codes set here: 14 for empty input, 15 for no pairs, a pair without exactly two
	 * parts, a non-numeric r or an incomplete ParamList, and otherwise the value of r. Any other
	 * exception stops parsing silently and keeps whatever was stored up to that point.
	 */
	public final void parse(String response) {
		try {
			if (Utils.isEmpty(response)) {
				this.status = 14;
				return;
			} else {
				String[] pairs = Utils.split(response, "&");
				if (pairs.length == 0) {
					this.status = 15;
					return;
				} else {
					for (int i = 0; i < pairs.length; i++) {
						String[] pair = Utils.split(pairs[i], "=");
						if (pair.length == 2) {
							int index = pair[0].indexOf("_");
							if (index == -1) {
								// this is not a group param
								try {
									// r is read wherever it appears among the pairs, and a later
									// failure can still replace it with 15.
									if (pair[0].equals("r")) {
										this.status = Integer.parseInt(pair[1]);
									} else {
										// Empty values are skipped, so the key stays absent from
										// params instead of mapping to an empty string.
										if (!Utils.isEmpty(pair[1])) {
											String value = Utils.urlDecode(pair[1]);
                							params.put(pair[0], value);
										}
									}
								} catch (NumberFormatException nfe) {
									this.status = 15;
									return;
								}
							} else {
								// For tag_=a&tag_=b, the values a and b are added in order to the
								// ParamList under tag. If tag already holds a SettingsStore, the
								// value is dropped.
								if (pair[0].endsWith("_")) {
									// this is a list param
									String paramName = pair[0].substring(0, pair[0].length() - 1);
									Object storage = groups.get(paramName);
									if (!Utils.isEmpty(paramName) && !Utils.isEmpty(pair[1])) {
										if (storage == null) {
											ParamList list = new ParamList();
											list.add(Utils.urlDecode(pair[1]));
											groups.put(paramName, list);
										} else {
											if (storage instanceof ParamList) {
												String value = Utils.urlDecode(pair[1]);
												((ParamList) storage).add(value);
											}
										}
									}
								} else {
									char c = pair[0].charAt(pair[0].length() - 1);
									int j = pair[0].indexOf("_");
									// Array key: the trailing digits are the slot index, the text
									// before the first '_' is the group and the rest is the field.
									// For item_name12 the scan stops at 'e' (endIndex 8), which
									// gives index 12, group item and field name.
									if ('0' <= c && c <= '9') {
										// this is an array param
										String index2Str = "";
										int startIndex = j;
										int endIndex;
										for (endIndex = pair[0].length() - 1; endIndex >= 0; endIndex--) {
											c = pair[0].charAt(endIndex);
											if ('0' <= c && c <= '9') {
												index2Str = c + index2Str;
											} else {
												break;
											}
										}
										// A key such as a_5 yields an empty field (substring 2..2)
										// and is skipped by the check below.
										if (!index2Str.equals("")) {
											String paramName = pair[0].substring(0, startIndex);
											String subParamName = pair[0].substring(startIndex + 1, endIndex + 1);
											Object storage = groups.get(paramName);
											if (!Utils.isEmpty(subParamName) && !Utils.isEmpty(pair[1])) {
												ParamList list;
												if (storage == null) {
													list = new ParamList();
													groups.put(paramName, list);
												} else {
													list = (ParamList) storage;
												}
												list.put(index2Str, subParamName, Utils.urlDecode(pair[1]));
											}
										}
									} else {
										// this is a group param
										int index2 = pair[0].indexOf("_");
										// For cfg_lang=en, the SettingsStore under cfg gets the
										// entry lang=en. Only the first '_' splits the key, so
										// a_b_c becomes entry b_c of group a.
										String groupKey = pair[0].substring(0, index2);
										String paramName = pair[0].substring(index2 + 1);
										Object storage = groups.get(groupKey);
										if (!Utils.isEmpty(pair[1])) {
											String value = Utils.urlDecode(pair[1]);
											if (storage == null) {
												SettingsStore store = new SettingsStore();
												store.setEntry(paramName, value);
												groups.put(groupKey, store);
											} else {
												if (storage instanceof SettingsStore) {
													((SettingsStore) storage).setEntry(paramName, value);
												}
											}
										}
									}
								}
							}
						} else {
							this.status = 15;
							return;
						}
					}
					// Runs only after every pair is parsed, so it can replace a status taken from
					// r with 15.
					validateGroups();
				}
			}
		} catch (Exception e) {
		}
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * False only for statuses 22, 23 and 121; every other code counts as valid, including the
	 * parse error codes 14 and 15.
	 */
	public final boolean isValid() {
		return !(this.status == 22 || this.status == 23 || this.status == 121);
	}

	/**
	 * Returns the localized string for the current status; any code not listed, such as 0, falls
	 * back to string 4022.
	 */
	public final String messageFor(String[] message) {
		String text = null;
		switch (this.status) {
			case 10:
			case 11:
				text = LangStrings.getString(4059);
				break;
			case 12:
				text = LangStrings.getString(4058);
				break;
			case 13:
				text = LangStrings.getString(4060);
				break;
			case 14:
				text = LangStrings.getString(4061);
				break;
			case 15:
				text = LangStrings.getString(4062);
				break;
			case 16:
				text = LangStrings.getString(243);
				break;
			case 31:
				text = LangStrings.getString(4002);
				break;
			case 32:
				text = LangStrings.getString(4003);
				break;
			case 33:
				text = LangStrings.getString(4004);
				break;
			case 34:
				text = LangStrings.getString(4005);
				break;
			case 35:
				text = LangStrings.getString(4006);
				break;
			case 37:
				text = LangStrings.getString(4007);
				break;
			case 38:
				text = LangStrings.getString(4008);
				break;
			case 39:
				text = LangStrings.getString(4009);
				break;
			case 40:
				text = LangStrings.getString(4010);
				break;
			case 41:
				text = LangStrings.getString(4011);
				break;
			case 42:
				text = LangStrings.getString(4012);
				break;
			case 43:
				text = LangStrings.getString(4013);
				break;
			case 44:
				text = LangStrings.getString(4014);
				break;
			case 45:
				text = LangStrings.getString(4015);
				break;
			case 46:
				text = LangStrings.getString(4016);
				break;
			case 47:
				text = LangStrings.getString(4017);
				break;
			case 48:
				text = LangStrings.getString(4018);
				break;
			case 50:
				text = LangStrings.getString(4019);
				break;
			case 51:
				text = LangStrings.getString(4020);
				break;
			case 52:
				text = LangStrings.getString(4021);
				break;
			case 55:
				text = LangStrings.getString(2078);
				break;
			case 56:
				text = LangStrings.getString(2080);
				break;
			case 57:
				text = LangStrings.getString(2081);
				break;
			case 59:
				text = LangStrings.getString(2082);
				break;
			case 60:
				text = LangStrings.getString(2083);
				break;
			case 61:
				text = LangStrings.getString(2084);
				break;
			case 62:
				text = LangStrings.getString(2085);
				break;
			case 63:
				text = LangStrings.getString(2086);
				break;
			case 64:
				text = LangStrings.getString(2087);
				break;
			case 65:
				text = LangStrings.getString(2065);
				break;
			case 66:
				text = LangStrings.getString(2066);
				break;
			case 67:
				text = LangStrings.getString(2070);
				break;
			case 68:
				text = LangStrings.getString(2071);
				break;
			case 69:
				text = LangStrings.getString(2074);
				break;
			case 71:
				text = LangStrings.getString(4023);
				break;
			case 72:
				text = LangStrings.getString(4024);
				break;
			case 73:
				text = LangStrings.getString(4025);
				break;
			case 74:
				text = LangStrings.getString(4026);
				break;
			case 75:
				text = LangStrings.getString(4027);
				break;
			case 76:
				text = LangStrings.getString(4028);
				break;
			case 77:
				text = LangStrings.getString(4029);
				break;
			case 78:
				text = LangStrings.getString(4030);
				break;
			case 79:
				text = LangStrings.getString(4031);
				break;
			case 90:
				text = LangStrings.getString(4035);
				break;
			case 91:
				text = LangStrings.getString(4037);
				break;
			case 92:
				text = LangStrings.getString(4038);
				break;
			case 93:
				text = LangStrings.getString(4039);
				break;
			case 94:
				text = LangStrings.getString(4040);
				break;
			case 95:
				text = LangStrings.getString(4041);
				break;
			case 96:
				text = LangStrings.getString(4042);
				break;
			case 98:
				text = LangStrings.getString(4043);
				break;
			case 110:
				// Only status 110 reads message. With message[0] = X the text is string 3020,
				// string 3021, X, a space, string 3017 and a period; without it, string 3020
				// followed by a period.
				String result = "";
				if (message != null && message[0] != null) {
					result = new StringBuffer()
										.append(LangStrings.getString(3021)).append(message[0])
										.append(" ")
										.append(LangStrings.getString(3017))
										.toString();
				}
				text = new StringBuffer().append(LangStrings.getString(3020)).append(result).append(".").toString();
				break;
			case 111:
				text = LangStrings.getString(3022);
				break;
			case 112:
				text = LangStrings.getString(3023);
				break;
			case 113:
				text = LangStrings.getString(3024);
				break;
			case 114:
				text = LangStrings.getString(3025);
				break;
			case 121:
				text = LangStrings.getString(4046);
				break;
			case 122:
				text = LangStrings.getString(4047);
				break;
			case 123:
				text = LangStrings.getString(4048);
				break;
			case 124:
				text = LangStrings.getString(4049);
				break;
			case 125:
				text = LangStrings.getString(7026);
				break;
			case 126:
				text = LangStrings.getString(4050);
				break;
			case 127:
				text = LangStrings.getString(7025);
				break;
			case 140:
				text = LangStrings.getString(4051);
				break;
			case 141:
				text = LangStrings.getString(4065);
				break;
			case 153:
				text = LangStrings.getString(4052);
				break;
			case 170:
				text = LangStrings.getString(4054);
				break;
			case 171:
				text = LangStrings.getString(4055);
				break;
			case 172:
				text = LangStrings.getString(4056);
				break;
			case 190:
				text = LangStrings.getString(3052);
				break;
			case 191:
				text = LangStrings.getString(3053);
				break;
			case 192:
				text = LangStrings.getString(3054);
				break;
			case 193:
				text = LangStrings.getString(3055);
				break;
			case 194:
				text = LangStrings.getString(3056);
				break;
			case 195:
				text = LangStrings.getString(3057);
				break;
			case 196:
				text = LangStrings.getString(3058);
				break;
			case 200:
				text = LangStrings.getString(3059);
				break;
			case 201:
				text = LangStrings.getString(3060);
				break;
			case 202:
				text = LangStrings.getString(3061);
				break;
			case 203:
				text = LangStrings.getString(3062);
				break;
			case 210:
				text = LangStrings.getString(1199);
				break;
			default:
				text = LangStrings.getString(4022);
		}
		return text;
	}

	/**
	 * Returns the parser's own table, and parse never clears it, so a second parse adds to the
	 * entries of the first.
	 */
	public final Hashtable getParams() {
		return params;
	}

	public final Hashtable getGroups() {
		return groups;
	}

	/**
	 * Sets status 15 as soon as any ParamList reports isComplete false; SettingsStore groups are
	 * not checked.
	 */
	private void validateGroups() {
		if (groups != null) {
			Enumeration keys = groups.keys();
			while (keys.hasMoreElements()) {
				Object group = groups.get(keys.nextElement());
				if (group instanceof ParamList) {
					if (!((ParamList) group).isComplete()) {
						this.status = 15;
						return;
					}
				}
			}
		}
	}

	/**
	 * True when u is present and not "0" after trimming. Empty values are never stored, so a
	 * missing u and an empty u behave the same.
	 */
	public final boolean hasUser() {
		String u = (String) this.params.get("u");
		if (Utils.isEmpty(u)) {
			return false;
		} else {
			if (u.trim().equals("0")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only an exact "1" after trimming counts; isPremium applies the same rule to p.
	 */
	public final boolean isSecure() {
		String s = (String) this.params.get("s");
		if (!Utils.isEmpty(s) && s.trim().equals("1")) {
			return true;
		}
		return false;
	}

	public final boolean isPremium() {
		String p = (String) this.params.get("p");
		if (!Utils.isEmpty(p) && p.trim().equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Any decode failure, including a missing "i" param, is reported as ServiceException, and
	 * the message of the inner exception is replaced.
	 */
	public final byte[] getImageBytes() throws ServiceException {
		try {
			String i = (String) this.params.get("i");
			byte[] data = Base64Codec.decode(i);
			if (data == null || data.length == 0) {
				throw new ServiceException("The returned decoded byte string is empty");
			}
			return data;
		} catch (Exception e) {
			throw new ServiceException("Decoding of image failed");
		}
	}

	/**
	 * Returns the decoded a param, or null when it was missing or sent empty.
	 */
	public final String getMessageText() {
		String result = null;
		if (params != null) {
			result = (String) params.get("a");
		}
		return result;
	}

}
