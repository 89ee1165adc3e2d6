/*
 * Runs one of seven small jobs, chosen by the action code passed to the constructor, on whatever
 * thread runs this task. Each case casts the argument to the type it needs. Codes 0 to 6 cover a
 * delayed warning alert, a recipient update with a data reload, a contact lookup for a search
 * field, an unread count, finding a pending delivery, a template and table reload, and an editor
 * ticker refresh. Any other code does nothing, and most failures are swallowed, so the job just
 * stops.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import ralbezo.Ralbezo;

public final class BackgroundTask implements Runnable
{
   private int action = -1;
   private Object argument = null;

   public BackgroundTask(int action, Object argument)
   {
      this.action = action;
      this.argument = argument;
   }

   /**
    * Synchronized because wait(1000) needs this object's monitor. The wait releases the monitor,
    * so a notify on this task can end the delay early.
    */
   public final synchronized void run()
   {
      switch (action)
      {
         case 0:
            MainMenuScreen msc = (MainMenuScreen)argument;
            Displayable curr = msc.getList();

            try
            {
               wait(1000);

               // The alert appears only if the menu list is still on screen after the delay. An
               // interrupt skips the alert entirely.
               if (curr.isShown())
               {
                  Ralbezo.getInstance().showSimpleAlert(
                     LangStrings.getString(27),
                     LangStrings.getString(28),
                        AlertType.WARNING);
               }
            }
            catch (InterruptedException e)
            {
            }

            break;

         case 1:
            try
            {
               Contact2 contact = (Contact2)argument;

               Dispatcher.updateRecipient(contact);
               // A ServiceException from the update skips this reload.
               Ralbezo.loadInitialData();
            }
            catch (ServiceException e)
            {
            }

            break;

         case 2:
            try
            {
               SearchScreen scr = (SearchScreen)argument;
               EditorForm2 form = scr.form;
               TextField field = (TextField)form.getField(0);
               int index;

               if
               (
                  (index = Utils.findContactIdByNumber(field.getString())) != -1
               )
               {
                  form.updateLine(Dispatcher.getRecipient(index), 0);
               }
               else
               {
                  form.updateLine(null, 0);
               }
            }
            catch (Exception e)
            {
            }

            break;

         case 3:
            Ralbezo.countUnread();

            break;

         case 4:
            try
            {
               Ralbezo.pendingIndex = Dispatcher.findDeliveryIdByType(1);
            }
            catch (AbortException e)
            {
               Ralbezo.pendingIndex = -1;
            }

            break;

         case 5:
            try
            {
               Ralbezo.getInstance().reloadTemplates();
               Ralbezo.getInstance().loadItemTables();
            }
            catch (Exception e)
            {
            }

            break;

         case 6:
            EditorForm2 editor = (EditorForm2)argument;
            editor.updateTicker();

            break;
      }
   }
}
