/*
 * Lets the user shorten a text in up to five cumulative stages picked with the gauge on
 * EditorForm. Each gauge change rebuilds the shortened text from the model's original name, stores
 * it in model.savedName and shows it under a length/limit label. On OK, savedName and the form go
 * to the result handler, whose screen is then resumed before this one is destroyed; Back resumes
 * the parent screen. setResultHandler must be called before the user can press OK.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

import ralbezo.Ralbezo;

public final class EditorScreen extends BaseScreen implements CommandListener, ItemStateListener
{
    /**
     * Shared by every EditorScreen and added to the form by EditorForm.addCommands. commandAction
     * recognises them by reference, so a different Command with the same label would trigger
     * neither OK nor Back.
     */
    public static final Command okCommand = new Command(LangStrings.getString(281), Command.OK, 1);
    public static final Command backCommand = new Command(LangStrings.getString(19), Command.BACK, 2);
    /**
     * The item being edited: name holds the original text, savedName holds the latest shortened
     * result and maxLength is the limit shown in the label.
     */
    private NamedItem model;
    /**
     * Set through setResultHandler and needed before OK, because commandAction calls it without a
     * null check; destroy clears it.
     */
    private ActionHandler resultHandler;

    /**
     * BaseScreen's callback must be a NamedItem or the cast throws ClassCastException. The model
     * is attached to the newly built form, and this screen becomes its item-state listener so that
     * gauge moves reach itemStateChanged.
     */
    public EditorScreen(Ralbezo ralbezo, BaseView saved) {
        super(ralbezo, saved);
        this.model = (NamedItem)super.callback;
        super.view = new EditorForm();
        this.model.attach(super.view);
        ((EditorForm)super.view).setItemStateListener(this);
    }
    
    public final void refreshAt(final int id, final boolean refresh) {
    }
    
    public final void onResume() {
        super.app.setScreen((EditorForm)super.view, this, this);
    }

    /**
     * Only the gauge is handled. Stage k runs when the gauge level is at least k, so the stages
     * are cumulative: level 3 applies stages 1, 2 and 3 in order, and level 0 shows the original
     * text. Every call starts again from model.name, never from the last savedName, so lowering
     * the gauge brings back the less shortened text.
     */
    public final void itemStateChanged(final Item item) {
        final EditorForm editorForm;
        if (item == (editorForm = (EditorForm)super.view).progressGauge) {
            final int level = editorForm.progressGauge.getValue();
            final String original = this.model.name;
            String symbolized = original;
            // Stage 1 turns Italian operator and number words into symbols and digits and drops
            // spaces next to punctuation and operators. Example: "tre piu' due" becomes "tre +
            // due", then "tre +due", "tre+due", "tre+2" and finally "3+2".
            if (level > 0) {
                symbolized = Utils.replace(original, "piu'", "+", false);
                symbolized = Utils.replace(symbolized, "meno", "-", false);
                symbolized = Utils.replace(symbolized, "per", "X", false);
                symbolized = Utils.replace(symbolized, "uno", "1", false);
                symbolized = Utils.replace(symbolized, "una ", "1", false);
                symbolized = Utils.replace(symbolized, "un ", "1", false);
                symbolized = Utils.replace(symbolized, "sei", "6", false);
                // Repeated spaces collapse before the punctuation rules run. A double space before
                // "!" therefore first becomes a single space, which the " !" rule then removes.
                symbolized = Utils.replace(symbolized, "  ", " ", true);
                symbolized = Utils.replace(symbolized, "...", "..", true);
                symbolized = Utils.replace(symbolized, "....", "..", true);
                symbolized = Utils.replace(symbolized, ", ", ",", true);
                symbolized = Utils.replace(symbolized, ". ", ".", true);
                symbolized = Utils.replace(symbolized, "; ", ";", true);
                symbolized = Utils.replace(symbolized, ": ", ":", true);
                symbolized = Utils.replace(symbolized, "! ", "!", true);
                symbolized = Utils.replace(symbolized, " !", "!", true);
                symbolized = Utils.replace(symbolized, " ?", "?", true);
                symbolized = Utils.replace(symbolized, "? ", "?", true);
                symbolized = Utils.replace(symbolized, "+ ", "+", true);
                symbolized = Utils.replace(symbolized, " +", "+", true);
                symbolized = Utils.replace(symbolized, "- ", "-", true);
                symbolized = Utils.replace(symbolized, " -", "-", true);
                // The remaining number words are replaced only after the space stripping, and
                // stage 2 strips spaces only around X, 1 and 6. A phrase such as "due volte"
                // therefore keeps its space as "2 volte" until stage 3 removes all spaces.
                symbolized = Utils.replace(symbolized, "due", "2", false);
                symbolized = Utils.replace(symbolized, "tre", "3", false);
                symbolized = Utils.replace(symbolized, "quattro", "4", false);
                symbolized = Utils.replace(symbolized, "cinque", "5", false);
                symbolized = Utils.replace(symbolized, "sette", "7", false);
                symbolized = Utils.replace(symbolized, "otto", "8", false);
                symbolized = Utils.replace(symbolized, "nove", "9", false);
                symbolized = Utils.replace(symbolized, "dieci", "10", false);
                symbolized = Utils.replace(symbolized, "venti", "20", false);
                symbolized = Utils.replace(symbolized, "zero", "0", false);
            }
            String abbreviated = symbolized;
            // Stage 2 removes spaces around X, 1 and 6 and replaces common Italian words with SMS
            // abbreviations. The upper-case, capitalised and lower-case spellings are listed as
            // separate rules.
            if (level > 1) {
                abbreviated = Utils.replace(symbolized, "X ", "X", true);
                abbreviated = Utils.replace(abbreviated, " X", "X", true);
                abbreviated = Utils.replace(abbreviated, "1 ", "1", true);
                abbreviated = Utils.replace(abbreviated, " 1", "1", true);
                abbreviated = Utils.replace(abbreviated, "6 ", "6", true);
                abbreviated = Utils.replace(abbreviated, " 6", "6", true);
                abbreviated = Utils.replace(abbreviated, "qualche", "qlke", true);
                abbreviated = Utils.replace(abbreviated, "macchina", "makk", true);
                // Rule order matters here. The "cch" forms run before the "ch" forms, so "bocche"
                // becomes "bokke"; if "ch" ran first the result would be "bocke" and "cch" would
                // never match.
                abbreviated = Utils.replace(abbreviated, "CCH", "KK", true);
                abbreviated = Utils.replace(abbreviated, "cch", "kk", false);
                abbreviated = Utils.replace(abbreviated, "CH", "K", true);
                abbreviated = Utils.replace(abbreviated, "Ch", "K", true);
                abbreviated = Utils.replace(abbreviated, "ch", "k", false);
                abbreviated = Utils.replace(abbreviated, "COMUNQUE", "CMQ", true);
                abbreviated = Utils.replace(abbreviated, "Comunque", "Cmq", true);
                abbreviated = Utils.replace(abbreviated, "comunque", "cmq", false);
                abbreviated = Utils.replace(abbreviated, "non", "nn", true);
                abbreviated = Utils.replace(abbreviated, "NON", "NN", true);
                abbreviated = Utils.replace(abbreviated, "Non", "Nn", true);
                abbreviated = Utils.replace(abbreviated, "dove", "dv", true);
                abbreviated = Utils.replace(abbreviated, "DOVE", "DV", true);
                abbreviated = Utils.replace(abbreviated, "Dove", "Dv", true);
                abbreviated = Utils.replace(abbreviated, "questo", "qs", true);
                abbreviated = Utils.replace(abbreviated, "QUESTO", "QS", true);
                abbreviated = Utils.replace(abbreviated, "Questo", "Qs", true);
                abbreviated = Utils.replace(abbreviated, "questa", "qs", true);
                abbreviated = Utils.replace(abbreviated, "QUESTA", "QS", true);
                abbreviated = Utils.replace(abbreviated, "Questa", "Qs", true);
                // The "quest" forms come after "questo" and "questa", so those whole words become
                // "qs" with no leftover letters. "questi" falls through to "quest" and becomes
                // "qsi".
                abbreviated = Utils.replace(abbreviated, "quest", "qs", true);
                abbreviated = Utils.replace(abbreviated, "QUEST", "QS", true);
                abbreviated = Utils.replace(abbreviated, "Quest", "Qs", true);
                abbreviated = Utils.replace(abbreviated, "quello", "qllo", true);
                abbreviated = Utils.replace(abbreviated, "QUELLO", "QLLO", true);
                abbreviated = Utils.replace(abbreviated, "Quello", "Qllo", true);
                abbreviated = Utils.replace(abbreviated, "quella", "qlla", true);
                abbreviated = Utils.replace(abbreviated, "QUELLA", "QLLA", true);
                abbreviated = Utils.replace(abbreviated, "Quella", "Qlla", true);
                // In the same way, "quel" runs after "quello" and "quella": "quello" becomes
                // "qllo", whereas running "quel" first would have left "qlllo".
                abbreviated = Utils.replace(abbreviated, "quel", "qll", true);
                abbreviated = Utils.replace(abbreviated, "QUEL", "QLL", true);
                abbreviated = Utils.replace(abbreviated, "Quel", "Qll", true);
                abbreviated = Utils.replace(abbreviated, "QUANDO", "QND", true);
                abbreviated = Utils.replace(abbreviated, "Quando", "Qnd", true);
                abbreviated = Utils.replace(abbreviated, "quando", "qnd", false);
                abbreviated = Utils.replace(abbreviated, "QUANTO", "QNTO", true);
                abbreviated = Utils.replace(abbreviated, "Quanto", "Qnto", true);
                abbreviated = Utils.replace(abbreviated, "quanto", "qnto", true);
                abbreviated = Utils.replace(abbreviated, "vedere", "ved", true);
                abbreviated = Utils.replace(abbreviated, "fatto", "fat", true);
                abbreviated = Utils.replace(abbreviated, "detto", "det", true);
                abbreviated = Utils.replace(abbreviated, "qualcuno", "qlc1", true);
                abbreviated = Utils.replace(abbreviated, "qualcosa", "qlcosa", true);
                abbreviated = Utils.replace(abbreviated, "domani", "doma", true);
                abbreviated = Utils.replace(abbreviated, "stasera", "stase", true);
                // Weekday names use a Unicode escape for the accented final i.
                abbreviated = Utils.replace(abbreviated, "luned\u00ec", "lun", true);
                abbreviated = Utils.replace(abbreviated, "marted\u00ec", "mart", true);
                abbreviated = Utils.replace(abbreviated, "mercoled\u00ec", "merc", true);
                abbreviated = Utils.replace(abbreviated, "gioved\u00ec", "giov", true);
                abbreviated = Utils.replace(abbreviated, "venerd\u00ec", "ven", true);
                abbreviated = Utils.replace(abbreviated, "sabato", "sab", true);
                abbreviated = Utils.replace(abbreviated, "domenica", "dome", true);
                abbreviated = Utils.replace(abbreviated, "mattina", "matt", true);
                abbreviated = Utils.replace(abbreviated, "pomeriggio", "pome", true);
                abbreviated = Utils.replace(abbreviated, "stiamo", "stiam", true);
                abbreviated = Utils.replace(abbreviated, "possiamo", "poxiam", true);
                abbreviated = Utils.replace(abbreviated, "siamo", "siam", true);
                abbreviated = Utils.replace(abbreviated, "nessuno", "nex1", true);
                abbreviated = Utils.replace(abbreviated, "arrivare", "arr", true);
                abbreviated = Utils.replace(abbreviated, "abbiamo", "abbiam", true);
                abbreviated = Utils.replace(abbreviated, "quindi", "qndi", true);
                abbreviated = Utils.replace(abbreviated, "ci sentiamo", "c sent", true);
                abbreviated = Utils.replace(abbreviated, "ci vediamo", "c ved", true);
                abbreviated = Utils.replace(abbreviated, "dormire", "dorm", true);
                abbreviated = Utils.replace(abbreviated, "dovrebbe", "dovreb", true);
                abbreviated = Utils.replace(abbreviated, "andare", "and", true);
                abbreviated = Utils.replace(abbreviated, "mi dispiace", "m disp", true);
                abbreviated = Utils.replace(abbreviated, "scusa", "scus", true);
                abbreviated = Utils.replace(abbreviated, "posso", "poxo", true);
                abbreviated = Utils.replace(abbreviated, "televisione", "TV", true);
                abbreviated = Utils.replace(abbreviated, "telefono", "tel", true);
                abbreviated = Utils.replace(abbreviated, "telefonare", "telef", true);
                abbreviated = Utils.replace(abbreviated, "studiare", "stud", true);
                abbreviated = Utils.replace(abbreviated, "mio", "mi", true);
                abbreviated = Utils.replace(abbreviated, "mia", "mi", true);
                abbreviated = Utils.replace(abbreviated, "messaggio", "mex", true);
                abbreviated = Utils.replace(abbreviated, "capito", "capit", true);
                abbreviated = Utils.replace(abbreviated, "giocare", "gioc", true);
                abbreviated = Utils.replace(abbreviated, "computer", "PC", true);
                abbreviated = Utils.replace(abbreviated, "adesso", "adexo", true);
                abbreviated = Utils.replace(abbreviated, "problema", "probl", true);
                abbreviated = Utils.replace(abbreviated, "davvero", "davv", true);
                abbreviated = Utils.replace(abbreviated, "praticamente", "praticam", true);
                abbreviated = Utils.replace(abbreviated, "dopo", "dp", true);
            }
            String capitalized = abbreviated;
            // Stage 3 removes spaces and joins the words in camel case. The first character and
            // each character after a space are upper-cased, and every other character is
            // lower-cased, so capitals inside a word are lost: "a dp TV" becomes "ADpTv".
            if (level > 2) {
                // drop spaces and capitalize the first letter of each word
                String joined = "";
                boolean capitalizeNext = true;
                for (int i = 0; i < abbreviated.length(); ++i) {
                    joined = ((abbreviated.charAt(i) != ' ') ? (capitalizeNext ? (joined + abbreviated.substring(i, i + 1).toUpperCase()) : (joined + abbreviated.substring(i, i + 1).toLowerCase())) : joined);
                    // Only the current character sets the flag, so several spaces in a row are all
                    // dropped and the next letter is still capitalised.
                    capitalizeNext = ((abbreviated.charAt(i) == ' ') ? true : false);
                }
                capitalized = joined;
            }
            String spelled = capitalized;
            // Stage 4 drops the i after b, c, d, g, p, t and v and the u after q, and turns
            // Italian letter names such as "effe" and "acca" into the letters themselves.
            // Lower-case and capitalised forms are enough because stage 3 leaves capitals only at
            // word starts. Example: "Tutti" becomes "Tutt".
            if (level > 3) {
                spelled = Utils.replace(capitalized, "bi", "b", true);
                spelled = Utils.replace(spelled, "Bi", "B", true);
                spelled = Utils.replace(spelled, "ci", "c", true);
                spelled = Utils.replace(spelled, "Ci", "C", true);
                spelled = Utils.replace(spelled, "di", "d", true);
                spelled = Utils.replace(spelled, "Di", "D", true);
                spelled = Utils.replace(spelled, "gi", "g", true);
                spelled = Utils.replace(spelled, "Gi", "G", true);
                spelled = Utils.replace(spelled, "pi", "p", true);
                spelled = Utils.replace(spelled, "Pi", "P", true);
                spelled = Utils.replace(spelled, "qu", "q", true);
                spelled = Utils.replace(spelled, "Qu", "Q", true);
                spelled = Utils.replace(spelled, "ti", "t", true);
                spelled = Utils.replace(spelled, "Ti", "T", true);
                spelled = Utils.replace(spelled, "vi", "v", true);
                spelled = Utils.replace(spelled, "Vi", "V", true);
                spelled = Utils.replace(spelled, "effe", "f", true);
                spelled = Utils.replace(spelled, "Effe", "F", true);
                spelled = Utils.replace(spelled, "acca", "h", true);
                spelled = Utils.replace(spelled, "Acca", "H", true);
                spelled = Utils.replace(spelled, "elle", "l", true);
                spelled = Utils.replace(spelled, "Elle", "L", true);
                spelled = Utils.replace(spelled, "emme", "m", true);
                spelled = Utils.replace(spelled, "Emme", "M", true);
                spelled = Utils.replace(spelled, "enne", "n", true);
                spelled = Utils.replace(spelled, "Enne", "N", true);
                spelled = Utils.replace(spelled, "erre", "r", true);
                spelled = Utils.replace(spelled, "Erre", "R", true);
                spelled = Utils.replace(spelled, "esse", "s", true);
                spelled = Utils.replace(spelled, "Esse", "S", true);
                spelled = Utils.replace(spelled, "zeta", "z", true);
                spelled = Utils.replace(spelled, "Zeta", "Z", true);
            }
            String compressed = spelled;
            // Stage 5 removes the vowels a, e, i, o and u, with one nested replace per vowel.
            // Continuing the example, "Tutt" becomes "Ttt".
            if (level > 4) {
                compressed = Utils.replace(Utils.replace(Utils.replace(Utils.replace(Utils.replace(spelled, "a", "", true), "e", "", true), "i", "", true), "o", "", true), "u", "", true);
            }
            // The result is kept in model.savedName, which OK later hands to the result handler.
            // The label is rebuilt from the result's length in the same format as
            // EditorForm.buildItems, for example "(3/160):" for "Ttt" with a limit of 160.
            this.model.savedName = compressed;
            editorForm.textItem.setLabel(new StringBuffer().append(LangStrings.getString(6110)).append(" (").append(this.model.savedName.length()).append("/").append(this.model.maxLength).append("):").toString());
            editorForm.textItem.setText(this.model.savedName);
        }
    }
    
    /**
     * On OK, the handler receives savedName and the form, then its screen is resumed, and destroy
     * runs last because it clears resultHandler. Back resumes the parent only when one exists;
     * otherwise the command does nothing and the editor stays shown. A command arriving for any
     * other displayable also returns to the parent.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (displayable instanceof EditorForm) {
            if (command == EditorScreen.okCommand) {
                this.resultHandler.handle(this.model.savedName, (EditorForm)super.view);
                this.resultHandler.getScreen().onResume();
                this.destroy();
            }
            else if (command == EditorScreen.backCommand && super.parent != null) {
                super.parent.onResume();
                this.destroy();
            }
        }
        else if (super.parent != null) {
            super.parent.onResume();
            this.destroy();
        }
    }
    
    public final void onResult(final BaseView screenState, final int n) {
    }
    
    public final void setResultHandler(final ActionHandler resultHandler) {
        this.resultHandler = resultHandler;
    }
    
    public final Displayable getDisplayable() {
        return (EditorForm)super.view;
    }
    
    /**
     * Clears the handler and the model after BaseScreen's cleanup, so this screen must not receive
     * further gauge or command events.
     */
    public final void destroy() {
        super.destroy();
        this.resultHandler = null;
        this.model = null;
    }
}
