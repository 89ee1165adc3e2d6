/*
 * Looks up localized text by numeric id in resource files made of "id=value" lines, choosing the
 * file from the id's range and a language code that is resolved once. getString reads the resource
 * in 256-byte chunks and stops at the first matching line. scanChunk carries unfinished lines from
 * one chunk to the next in the shared static lineBuffer, and findValue tests each complete line.
 * Found values are cached in an OrderedTable that evicts its oldest entry, and every returned
 * string passes through decodeUtf8. getString is synchronized, which serializes use of the static
 * lineBuffer and cache.
 */
package unnamed;

import java.io.InputStream;

public final class LangStrings {
    /**
     * Holds the unfinished tail of the current line between chunks. getString creates it before
     * scanning and sets it to null afterwards, so it is only meaningful during a getString call.
     */
    private static StringBuffer lineBuffer;

    /**
     * Keyed by the decimal id string and holding the text before UTF-8 decoding; keyOrder records
     * the insertion order used for eviction.
     */
    private static OrderedTable cache = new OrderedTable();

    /**
     * Resolved on the first resourcePath call and reused afterwards. Nothing here resets it, so
     * later changes to the language in Settings don't affect lookups in this run.
     */
    private static String language;

    static {
        language = null;
        lineBuffer = null;
    }

    /**
     * Maps each block of ids to a file prefix. For example, id 2023 falls in 2000..2999 and gives
     * "/lang_account_" + language + ".txt". Ids of 13000 or more keep the default main prefix.
     */
    private static String resourcePath(int id) {
        String prefix = "/lang_main_";
        if (id > 0 && id < 200) {
            prefix = "/lang_main_";
        } else if (id >= 200 && id < 1000) {
            prefix = "/lang_general_";
        } else if (id >= 1000 && id < 2000) {
            prefix = "/lang_setup_";
        } else if (id >= 2000 && id < 3000) {
            prefix = "/lang_account_";
        } else if (id >= 3000 && id < 4000) {
            prefix = "/lang_credit_";
        } else if (id >= 4000 && id < 5000) {
            prefix = "/lang_server_response_";
        } else if (id >= 5000 && id < 6000) {
            prefix = "/lang_address_book_";
        } else if (id >= 6000 && id < 7000) {
            prefix = "/lang_send_message_";
        } else if (id >= 7000 && id < 8000) {
            prefix = "/lang_skebbyin_";
        } else if (id >= 8000 && id < 9000) {
            prefix = "/lang_ticker_";
        } else if (id >= 9000 && id < 10000) {
            prefix = "/lang_instructions_";
        } else if (id >= 10000 && id < 11000) {
            prefix = "/lang_sendapp_";
        } else if (id >= 11000 && id < 12000) {
            prefix = "/lang_statusupdate_";
        } else if (id >= 12000 && id < 13000) {
            prefix = "/lang_about_";
        }

        // A language setting of -1 means none has been chosen, so the device locale decides: a
        // trimmed locale starting with "it" gives "it", and anything else, including no locale,
        // gives "en". The result is written back to Settings, and any language other than "it"
        // also sets the prefix "0044". If storing fails, the choice is still used in memory.
        if (language == null) {
            if (Settings.getInstance().getLanguage() == -1) {
                language = System.getProperty("microedition.locale");
                if (language == null) {
                    language = "en";
                } else if (language.trim().indexOf("it") == 0) {
                    language = "it";
                } else {
                    language = "en";
                }
                try {
                    Settings.getInstance().setLanguageName(language);
                    if (!language.equals("it")) {
                        Settings.getInstance().setPrefix("0044");
                    }
                } catch (ServiceException ex) {
                }
            } else {
                language = Settings.getInstance().getLanguageCode();
            }
        }
        
        return new StringBuffer().append(prefix).append(language).append(".txt").toString();
    }

    /**
     * Returns null for ids of zero or below and the cached text for a known id; otherwise it scans
     * the resource. A missing id or any read error yields the empty string, which is not cached,
     * so the next call scans again.
     */
    public static synchronized String getString(int id) {
        String rawText = null;
        if (id <= 0) {
            return null;
        }
        String strId = String.valueOf(id);
        if (cache.containsKey(strId)) {
            rawText = (String) cache.get(strId);
            return decodeUtf8(rawText);
        }
        lineBuffer = new StringBuffer(256);        
        String resourcePath = resourcePath(id);
        try {
            InputStream stream = new Object().getClass().getResourceAsStream(resourcePath);
            byte[] buffer = new byte[256];
            int count;
            boolean found = false;
            while ((count = stream.read(buffer, 0, 256)) != -1) {
                String str = scanChunk(strId, buffer, count);
                if (str != null) {
                    rawText = str;
                    found = true;
                    break;
                }
            }
            // The last line of a file with no trailing newline is still in lineBuffer after the
            // loop, so it is tested here.
            if (!found) {
                String str = lineBuffer.toString();
                if (str.length() > 0) {
                    rawText = findValue(strId, str);
                }
            }
            stream.close();
            if (rawText != null) {
                try {
                    // Removes a trailing CR left by CRLF line endings and turns the two-character
                    // escape backslash-n into a real newline. An empty value makes charAt throw;
                    // the catch skips that, and the empty value is kept.
                    char c = rawText.charAt(rawText.length() - 1);
                    if (c == '\r') {
                        rawText = rawText.substring(0, rawText.length() - 1);
                    }
                    rawText = replaceAll(rawText, "\\n", "\n");
                } catch (Exception e) {
                }
                // cache the text, dropping the oldest entry when full
                if (!cache.contains(strId)) {
                    // When the cache is full, the key at the front of keyOrder is removed before
                    // the new entry is stored and its key appended to keyOrder.
                    if (cache.size() >= cache.maxSize) {
                        try {
                            String oldest = (String) cache.keyOrder.elementAt(0);
                            if (oldest != null) {
                                cache.remove(oldest);
                            }
                        } catch (Exception e) {
                        }
                    }
                    cache.put(strId, rawText);
                    cache.keyOrder.addElement(strId);
                }
            }
        } catch (Exception e2) {
        }
        lineBuffer = null;
        if (rawText == null) {
            rawText = "";
        }
        return decodeUtf8(rawText);
    }

    /**
     * Turns the text back into bytes with the platform default charset and decodes those bytes as
     * UTF-8. Values read from the resource, which were decoded with the default charset, are
     * thereby reinterpreted as UTF-8. If UTF-8 is unsupported, the input is returned unchanged.
     */
    private static String decodeUtf8(String text) {
        if (text != null) {
            try {
                text = new String(text.getBytes(), "UTF-8");
            } catch (Exception e) {
            }
        }
        return text;
    }

    /**
     * Rebuilds the whole string on each hit and resumes searching one character past the hit. For
     * example, a, backslash, n, b with a newline as newValue becomes a, newline, b.
     */
    private static String replaceAll(String input, String oldValue, String newValue) {
        int index = 0;
        int nlen = newValue.length();
        while (true) {
            int hit = input.indexOf(oldValue, index);
            if (hit != -1) {
                StringBuffer buffer = new StringBuffer(oldValue.length() + nlen);
                String left = input.substring(0, hit);
                if (!left.equals("")) {
                    buffer.append(left);
                }
                buffer.append(newValue);
                String right = input.substring(hit + oldValue.length());
                if (!right.equals("")) {
                    buffer.append(right);
                }
                input = buffer.toString();
                index = hit + 1;
            } else {
                return input;
            }
        }
    }

    /**
     * Appends each newline-terminated piece to lineBuffer, tests the completed line, and starts a
     * fresh buffer. The first match stops the scan. Whatever follows the last newline stays in
     * lineBuffer for the next chunk.
     */
    private static String scanChunk(String strId, byte[] buffer, int count) {
        String str = null;
        
        String s = new String(buffer, 0, count);
        int position = -1;
        int startFrom = 0;
        
        while ((position = s.indexOf("\n", position + 1)) != -1) {
            lineBuffer.append(s.substring(startFrom, position));
            str = findValue(strId, lineBuffer.toString());
            lineBuffer = null;
            lineBuffer = new StringBuffer(256);
            startFrom = position + 1;
            if (str != null) {
                break;
            }
        }
        // The decoded string can hold fewer characters than count bytes, so the end index is
        // capped at s.length().
        if (count > s.length()) {
            lineBuffer.append(s.substring(startFrom, s.length()));
        } else {
            lineBuffer.append(s.substring(startFrom, count));
        }
        return str;
    }

    /**
     * Splits at the first '=' and returns everything after it only when the key before it equals
     * strId exactly. For example, "2023=abc" with strId "2023" gives "abc". Keys are not trimmed,
     * so "2023 =abc" gives null, and so does a line without '='.
     */
    private static String findValue(String strId, String line) {
        String value = null;
        int separator = line.indexOf("=");
        if (separator >= 0 && !line.equals("")) {
            String key = line.substring(0, separator);
            String str = line.substring(separator + 1);
            if (key.equals(strId)) {
                value = str;
            }
        }
        return value;
    }
}
