/*
 * Word list data kept as two parallel pairs of arrays, ids with texts and alternative texts with
 * codes, plus a version number. fromTables builds it from two ParamLists. writeTo and readFrom
 * store it as four arrays, each preceded by its int length, followed by the version. Both stream
 * methods swallow IOException, so a short stream stops reading silently and leaves the array being
 * read partly filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class WordListRecord implements StateHolder
{
    public int[] ids;
    public String[] texts;
    public String[] altTexts;
    public int[] altCodes = null;
    /**
     * Defaults to 1, the same fallback fromTables uses when the version text cannot be parsed.
     */
    public int version = Integer.parseInt("1");
    
    public final void readFrom(final DataInputStream dataInputStream) {
        try {
            final int idCount;
            // A stored length of 0 reads back as an empty array, never as null.
            this.ids = new int[idCount = dataInputStream.readInt()];
            for (int i = 0; i < idCount; ++i) {
                this.ids[i] = dataInputStream.readInt();
            }
            final int textCount;
            this.texts = new String[textCount = dataInputStream.readInt()];
            for (int i = 0; i < textCount; ++i) {
                this.texts[i] = dataInputStream.readUTF();
            }
            final int altTextCount;
            this.altTexts = new String[altTextCount = dataInputStream.readInt()];
            for (int i = 0; i < altTextCount; ++i) {
                this.altTexts[i] = dataInputStream.readUTF();
            }
            final int altCodeCount;
            this.altCodes = new int[altCodeCount = dataInputStream.readInt()];
            for (int i = 0; i < altCodeCount; ++i) {
                this.altCodes[i] = dataInputStream.readInt();
            }
            this.version = dataInputStream.readInt();
        }
        catch (IOException ex) {}
    }
    
    /**
     * Returns a new empty record, not a duplicate of this one.
     */
    public final StateHolder copy() {
        return new WordListRecord();
    }
    
    /**
     * The id is fixed at 0, and setId ignores its argument.
     */
    public final int getId() {
        return 0;
    }
    
    public final void writeTo(final DataOutputStream dataOutputStream) {
        try {
            // A null array is written as length 0, so after a round trip it comes back as an empty
            // array rather than null.
            int idCount = 0;
            if (this.ids == null) {
                dataOutputStream.writeInt(0);
            }
            else {
                dataOutputStream.writeInt(idCount = this.ids.length);
            }
            for (int i = 0; i < idCount; ++i) {
                dataOutputStream.writeInt(this.ids[i]);
            }
            int textCount = 0;
            if (this.texts == null) {
                dataOutputStream.writeInt(0);
            }
            else {
                dataOutputStream.writeInt(textCount = this.texts.length);
            }
            for (int i = 0; i < textCount; ++i) {
                dataOutputStream.writeUTF(this.texts[i]);
            }
            int altCount = 0;
            if (this.altTexts == null) {
                dataOutputStream.writeInt(0);
            }
            else {
                dataOutputStream.writeInt(altCount = this.altTexts.length);
            }
            for (int i = 0; i < altCount; ++i) {
                dataOutputStream.writeUTF(this.altTexts[i]);
            }
            // altCount is reused here and takes the length of the codes array, which need not
            // equal the length of altTexts.
            if (this.altCodes == null) {
                dataOutputStream.writeInt(altCount = 0);
            }
            else {
                dataOutputStream.writeInt(altCount = this.altCodes.length);
            }
            for (int i = 0; i < altCount; ++i) {
                dataOutputStream.writeInt(this.altCodes[i]);
            }
            dataOutputStream.writeInt(this.version);
        }
        catch (IOException ex) {}
    }
    
    public final void setId(final int n) {
    }
    
    /**
     * Ids and texts come from each entry's "a" and "t" values, and alternative texts and codes
     * come from "t" and "c". A non-numeric "a" or "c" throws NumberFormatException out of the
     * method, whereas an unparsable versionText only falls back to 1: "7" gives version 7, while
     * "x" or null gives 1.
     */
    public static WordListRecord fromTables(final ParamList list, final ParamList altList, final String versionText) {
        final WordListRecord record = new WordListRecord();
        final SettingsStore[] params = list.getParams();
        final SettingsStore[] altParams = altList.getParams();
        final int count = params.length;
        record.ids = new int[count];
        record.texts = new String[count];
        for (int i = 0; i < count; ++i) {
            record.ids[i] = Integer.parseInt(params[i].getEntry("a"));
            record.texts[i] = params[i].getEntry("t");
        }
        final int altCount;
        record.altTexts = new String[altCount = altParams.length];
        record.altCodes = new int[altCount];
        for (int j = 0; j < altCount; ++j) {
            record.altTexts[j] = altParams[j].getEntry("t");
            record.altCodes[j] = Integer.parseInt(altParams[j].getEntry("c"));
        }
        try {
            record.version = Integer.parseInt(versionText);
        }
        catch (Exception ex) {
            record.version = Integer.parseInt("1");
        }
        return record;
    }
}
