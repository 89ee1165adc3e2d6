package unnamed;

/**
 * Keeps the label of the editor's text field showing how many characters are typed, out of how
 * many the selected account allows, and into how many messages the text splits.
 */
final class SmsCounter implements Runnable {
    private final EditorForm2 form;
    private final SourceDownload model;
    private boolean stopped = false;

    SmsCounter(EditorForm2 form, SourceDownload model) {
        this.form = form;
        this.model = model;
    }

    /**
     * Reads the text once a second and updates the label only when the count changed; an error in
     * one pass (no account selected yet) is skipped and the next pass tries again.
     */
    public final void run() {
        String shown = null;
        while (!this.stopped) {
            try {
                String text = this.form.getText();
                int length = (text == null) ? 0 : text.length();
                int id = this.form.getSelectedId();
                int max = this.model.getAdjustedSize(id, this.form.isChecked());
                StringBuffer label = new StringBuffer();
                label.append("(").append(length).append("/").append(max).append(")");
                SmsEntry entry = this.model.getCurrentRecord();
                // Parts as SmsSendPage counts them: a text over singleLength characters takes one more
                // part for every partLength characters beyond it.
                if (entry != null && entry.singleLength > 0 && entry.partLength > 0 && length > entry.singleLength) {
                    label.append(" ").append(2 + (length - entry.singleLength - 1) / entry.partLength).append(" sms");
                }
                String value = label.toString();
                if (!value.equals(shown)) {
                    this.form.setLabelText(value);
                    shown = value;
                }
            } catch (Exception e) {
                // try again on the next pass
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                this.stopped = true;
            }
        }
    }

    public final void stop() {
        this.stopped = true;
    }
}
