/*
 * Builds one of several screens on a single LCDUI Form, picked by the index of the DefaultModel
 * passed to setModel. refresh clears all items and commands, then buildItems fills the form for
 * the current index and addCommands attaches the matching SendController commands; setModel must
 * run first, since both read the model. The account screens (indices 0 and 1) take item ids from
 * Ralbezo, look each one up through Dispatcher, and show per-entry counts or credits; other
 * indices show confirmations, text pages, delivery details or input fields kept in public fields.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

public final class MessageForm extends Form implements StateListener {
   /**
    * Input fields are created only when their screen (6, 11 or 12) is built and refresh does not
    * null them, so after a screen change they still point to items that are no longer on the form.
    */
   public TextField senderField;
   public TextField recipientField;
   public TextField pinField;
   public TextField nameField;
   public ChoiceGroup optionsChoice;
   public ChoiceGroup secondaryChoice;
   public TextField tagField;
   public TextField dayField;
   public TextField numberField;
   public TextField addressField;
   public TextField cityField;
   public TextField postalField;
   public TextField tokenField;
   /**
    * Its getIndex picks the screen in buildItems and the commands in addCommands; null until
    * setModel is called.
    */
   private DefaultModel model;

   public MessageForm() {
      super("");
   }

   /**
    * Callers pass null text for heading-only rows and a null label for value-only rows.
    */
   private void appendItem(String label, String text) {
      this.append(new StringItem(label, text));
   }

   /**
    * The title is blanked first so screens that set none (2, 3, 12) don't keep the previous title;
    * indices 7, 8, 10 and any unknown index add no items.
    */
   public final void buildItems() {
      this.setTitle("");
      switch(this.model.getIndex()) {
         case 0:
         case 1:
            this.setTitle("");
            int[] ids;
            // With ids, index 1 lists per-entry counts and index 0 shows summed credits; with
            // none, a notice appears plus the Settings credit balance if it is above zero.
            if ((ids = Ralbezo.getInstance().filterItemIds(1, true)).length > 0) {
               int count = ids.length;
               // The heading is the localized text followed directly by the count, e.g. 3 ids
               // gives the text then "3".
               this.append(String.valueOf(LangStrings.getString(1153)).concat(String.valueOf(count)));
               this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
               if (this.model.getIndex() != 0) {
                  this.showSmsList(ids, count);
                  return;
               } else {
                  this.showTotals(ids, count, 0);
               }
            } else {
               this.appendItem(LangStrings.getString(1160), null);
               this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
               int credits;
               if ((credits = Settings.getInstance().getCredits()) > 0) {
                  this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
                  this.appendItem(LangStrings.getString(1158), null);
                  this.appendItem(null, String.valueOf(credits));
               }
            }

            return;
         case 2:
         case 3:
            // Index 2 asks about the partial reset, index 3 about the total one, whose prompt gets
            // "totali" before the question mark.
            boolean partial = this.model.getIndex() == 2;
            String scope = "";
            if (!partial) {
               scope = "totali";
            }

            this.appendItem(LangStrings.getString(1161) + scope + "?", null);
            return;
         case 4:
            this.setTitle(LangStrings.getString(249));
            this.append(LangStrings.getString(3000));
            return;
         case 5:
            this.setTitle(LangStrings.getString(250));
            this.append(LangStrings.getString(3002));
            return;
         case 6:
            this.setTitle(LangStrings.getString(250));
            this.append(LangStrings.getString(3003));
            // Recipient takes a phone number of up to 50 characters and the PIN up to 4 digits;
            // the fields are kept public so other code can read the entered values.
            this.append(this.recipientField = new TextField(LangStrings.getString(3004), "", 50, TextField.PHONENUMBER));
            this.append(LangStrings.getString(3005));
            this.append(this.senderField = new TextField(LangStrings.getString(3011), "", 50, TextField.ANY));
            this.append(this.pinField = new TextField(LangStrings.getString(3006), "", 4, TextField.NUMERIC));
            this.append(LangStrings.getString(3010));
            this.append(this.nameField = new TextField(LangStrings.getString(2002), "", 50, TextField.ANY));
            return;
         case 7:
         case 8:
         case 10:
         default:
            return;
         case 9:
            this.setTitle(LangStrings.getString(2037));
            SmsMessage message;
            // Details appear only when a pending index is set and that delivery has a remoteId
            // other than -1; otherwise a single fallback text is shown.
            if (Ralbezo.pendingIndex != -1 && (message = Dispatcher.getDelivery(Ralbezo.pendingIndex)).remoteId != -1) {
               this.append(new StringItem(LangStrings.getString(2024), String.valueOf(message.remoteId)));
               this.append(new Spacer(Utils.getScreenWidth(), 1));
               this.append(new StringItem(LangStrings.getString(2025), Utils.formatTime(message.deliveryTime)));
               this.append(new Spacer(Utils.getScreenWidth(), 1));
               // state is used directly as an index into EntryForm.stateLabels, so it must lie
               // within that array.
               this.append(new StringItem(LangStrings.getString(2026), EntryForm.stateLabels[message.state]));
               this.append(new Spacer(Utils.getScreenWidth(), 1));
               // the first label is swapped for this screen and restored afterwards
               String[] labels = Utils.ruleLabels;
               labels[0] = LangStrings.getString(2032);
               // rule is 1-based: rule 1 reads labels[0], which holds the swapped-in text right
               // now, and rule 3 reads labels[2].
               this.append(new StringItem(LangStrings.getString(2031), labels[message.rule - 1]));
               labels[0] = LangStrings.getString(7033);
               // An expiry of -1 means none is set, so its row is skipped.
               if (message.expiry != -1L) {
                  this.append(new Spacer(Utils.getScreenWidth(), 1));
                  this.append(new StringItem(LangStrings.getString(2038), Utils.formatTime(message.expiry)));
               }

               this.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
               this.append(LangStrings.getString(2046));
               return;
            }

            this.append(LangStrings.getString(2047));
            return;
         case 11:
            this.setTitle(LangStrings.getString(251));
            this.appendLogo();
            this.append(new Spacer(Utils.getScreenWidth(), 1));
            // Both popups take their entries from SendController.template, which must be set
            // before index 11 is built.
            this.optionsChoice = new ChoiceGroup(LangStrings.getString(3027), Choice.POPUP, SendController.template.texts, null);
            this.append(this.optionsChoice);
            this.secondaryChoice = new ChoiceGroup(LangStrings.getString(3028), Choice.POPUP, SendController.template.altTexts, null);
            this.append(this.secondaryChoice);
            this.secondaryChoice.setLayout(Item.LAYOUT_LEFT);
            // Lengths cap input: tag 20 digits, day 2, number 4, postal code 5 characters; the
            // token field on index 12 takes 32 digits.
            this.append(this.tagField = new TextField(LangStrings.getString(3029), "", 20, TextField.NUMERIC));
            this.append(this.dayField = new TextField(LangStrings.getString(3030), "", 2, TextField.NUMERIC));
            this.append(this.numberField = new TextField(LangStrings.getString(3031), "", 4, TextField.NUMERIC));
            this.append(this.addressField = new TextField(LangStrings.getString(3032), "", 40, TextField.ANY));
            this.append(this.cityField = new TextField(LangStrings.getString(3033), "", 40, TextField.ANY));
            this.append(this.postalField = new TextField(LangStrings.getString(3034), "", 5, TextField.ANY));
            return;
         case 12:
            this.appendLogo();
            this.append(this.tokenField = new TextField(LangStrings.getString(3048), "", 32, TextField.NUMERIC));
      }
   }

   /**
    * Appends a right-aligned title, then d.png at a 12 by 15 preferred size; if loading throws,
    * the exception is dropped and only the title appears.
    */
   private void appendLogo() {
      Image image = null;

      try {
         image = Utils.loadImage("d.png");
      } catch (Exception e) {
      }

      StringItem title;
      (title = new StringItem(LangStrings.getString(3026), "")).setLayout(Item.LAYOUT_SHRINK | Item.LAYOUT_TOP | Item.LAYOUT_RIGHT);
      this.append(title);
      if (image != null) {
         ImageItem logo;
         (logo = new ImageItem(null, image, Item.LAYOUT_TOP | Item.LAYOUT_RIGHT, null)).setPreferredSize(12, 15);
         this.append(logo);
      }
   }

   /**
    * Shows each entry's name and count field under a header with the Settings credit balance;
    * count must not exceed ids.length.
    */
   private void showSmsList(int[] ids, int count) {
      this.setTitle(LangStrings.getString(1157));
      this.appendItem(LangStrings.getString(1158), null);
      this.append(new Spacer(Utils.getScreenWidth(), 1));
      this.append(String.valueOf(String.valueOf(LangStrings.getString(1159))).concat(String.valueOf(String.valueOf(Settings.getInstance().getCredits()))));
      this.append(new Spacer(Utils.getScreenWidth(), 10));

      for(int i = 0; i < count; ++i) {
         SmsMessage message = Dispatcher.getDelivery(ids[i]);
         String line = message.name + ": " + String.valueOf(message.count);
         this.append(line);
         this.append(new Spacer(Utils.getScreenWidth(), 1));
      }

   }

   /**
    * Sums credits starting from total (the caller passes 0) and prints the sum before the
    * per-entry lines; e.g. entries left with credits 3 and 5 after the reset check give 8.
    */
   private void showTotals(int[] ids, int count, int total) {
      this.setTitle(LangStrings.getString(1154));
      this.appendItem(LangStrings.getString(1155), null);
      this.append(new Spacer(Utils.getScreenWidth(), 1));
      SmsMessage[] messages = new SmsMessage[count];
      boolean saveNeeded = false;

      int i;
      SmsMessage message;
      for(i = 0; i < count; ++i) {
         // resetStaleCredits runs for every entry, since it is called before the flag test; one
         // true result is enough for a single saveAccounts call with the whole array after the
         // loop.
         boolean stale = Utils.resetStaleCredits(message = Dispatcher.getDelivery(ids[i]));
         if (!saveNeeded && stale) {
            saveNeeded = true;
         }

         total += message.credits;
         messages[i] = message;
      }

      if (saveNeeded) {
         Utils.saveAccounts(messages);
      }

      this.append(String.valueOf(String.valueOf(LangStrings.getString(1156))).concat(String.valueOf(String.valueOf(total))));
      this.append(new Spacer(Utils.getScreenWidth(), 10));

      // The lines read from the collected array, so they show credits after any reset.
      for(i = 0; i < count; ++i) {
         int credits = messages[i].credits;
         String line = messages[i].name + ": " + credits;
         this.append(line);
         this.append(new Spacer(Utils.getScreenWidth(), 1));
      }

   }

   /**
    * state must be a DefaultModel; any other BaseView makes the cast throw ClassCastException.
    */
   public final void setModel(BaseView state) {
      this.model = (DefaultModel)state;
   }

   /**
    * Assumes refresh has just removed the old commands. Index 11 falls through into 7, 8 and 10,
    * which add nothing, so its two commands stand.
    */
   public final void addCommands() {
      switch(this.model.getIndex()) {
         case 0:
         case 1:
            int[] ids;
            int count;
            // Only with ids: index 0, which shows credit totals, gets cmdMessageCounts and
            // cmdResetPartial; index 1, which lists counts, gets cmdCredits and cmdResetAll.
            if ((count = (ids = Ralbezo.getInstance().filterItemIds(1, true)).length) > 0) {
               if (this.model.getIndex() == 0) {
                  this.addCommand(SendController.cmdMessageCounts);
                  this.addCommand(SendController.cmdResetPartial);
               } else {
                  this.addCommand(SendController.cmdCredits);
                  this.addCommand(SendController.cmdResetAll);
               }

               this.addCommand(SendController.cmdPlan);
            }

            // cmdInfo needs both Ralbezo.hasLocalFileApi and the premium flag; cmdBack is added on
            // both account screens.
            if (Ralbezo.hasLocalFileApi && Settings.getInstance().isPremium()) {
               this.addCommand(SendController.cmdInfo);
            }

            this.addCommand(SendController.cmdBack);
            return;
         case 2:
         case 3:
            // Each prompt gets its own confirm and decline pair, so answers to index 2 and index 3
            // can be told apart.
            if (this.model.getIndex() == 2) {
               this.addCommand(SendController.cmdConfirmPartial);
               this.addCommand(SendController.cmdDeclinePartial);
               return;
            }

            this.addCommand(SendController.cmdConfirmAll);
            this.addCommand(SendController.cmdDeclineAll);
            return;
         case 4:
            this.addCommand(SendController.cmdBack);
            return;
         case 5:
         case 12:
            this.addCommand(SendController.cmdContinue);
            this.addCommand(SendController.cmdBack);
            return;
         case 6:
            this.addCommand(SendController.cmdSaveForm);
            this.addCommand(SendController.cmdBack);
            return;
         case 9:
            this.addCommand(SendController.cmdStatus);
            this.addCommand(SendController.cmdBack);
            break;
         case 11:
            this.addCommand(SendController.cmdSubmit);
            this.addCommand(SendController.cmdBack);
         case 7:
         case 8:
         case 10:
      }

   }

   /**
    * Items and commands are cleared before rebuilding, or the previous screen's would stay
    * attached; every command addCommands can add is removed here, plus cmdOpenList.
    */
   public final void refresh(int step) {
      this.deleteAll();
      this.removeCommand(SendController.cmdMessageCounts);
      this.removeCommand(SendController.cmdCredits);
      this.removeCommand(SendController.cmdResetAll);
      this.removeCommand(SendController.cmdResetPartial);
      this.removeCommand(SendController.cmdBack);
      this.removeCommand(SendController.cmdConfirmPartial);
      this.removeCommand(SendController.cmdConfirmAll);
      this.removeCommand(SendController.cmdDeclinePartial);
      this.removeCommand(SendController.cmdDeclineAll);
      this.removeCommand(SendController.cmdPlan);
      this.removeCommand(SendController.cmdSaveForm);
      this.removeCommand(SendController.cmdContinue);
      this.removeCommand(SendController.cmdOpenList);
      this.removeCommand(SendController.cmdInfo);
      this.removeCommand(SendController.cmdSubmit);
      this.removeCommand(SendController.cmdStatus);
      this.buildItems();
      this.addCommands();
   }
}
