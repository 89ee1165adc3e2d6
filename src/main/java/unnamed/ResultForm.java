/*
 * Shows an image screen's result in a state read from the model's index. State 3 lists attachments
 * with service labels, states 5 and 6 show the image and its size, and state 4 shows no content.
 * addCommands attaches the commands for the same state.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

import ralbezo.Ralbezo;

/**
 * setModel must run before addCommands or buildItems, since both read model, which starts null.
 */
public final class ResultForm extends Form implements StateListener
{
   /**
    * Cast from the BaseView passed to setModel.
    */
   private ImageScreen model;

   public ResultForm()
   {
      super("");
   }

   public final void buildItems()
   {
      // The states match those in addCommands; case 4 shows no content, and other states add nothing.
      switch (model.getIndex())
      {
         case 3:
            setTitle(LangStrings.getString(11007));

            int dim = model.attachments.size();

            for (int i = 0; i < dim; ++i)
            {
               // Each row holds a service index at 0 and the text to show at 1.
               String[] row = (String[])model.attachments.elementAt(i);

               // row[0] must parse as an int, else NumberFormatException escapes buildItems.
               append
               (
                  new StringItem
                  (
                     Dispatcher.getService(Integer.parseInt(
                        row[0])).label,

                     row[1]
                  )
               );
            }

            break;

         case 4:
            break;

         case 5:
         case 6:
            if (model.image != null)
            {
               try
               {
                  // If building the ImageItem throws, the image is appended directly instead.
                  append(
                     new ImageItem(null, model.image, ImageItem.LAYOUT_CENTER, null));
               }
               catch (Exception e)
               {
                  append(model.image);
               }

               if (model.imageData != null)
               {
                  append(new Spacer(Utils.getScreenWidth(), 1));

                  // Size in whole kilobytes by integer division; for example, 5000 bytes shows 4.
                  append(new StringItem(
                     LangStrings.getString(6101),
                        ((model.imageData.length / 1024) + " " + LangStrings.getString(6102))));
               }
            }
            else
            {
               // With no image, a message string is shown in its place.
               append(LangStrings.getString(6103));
            }
      }
   }

   public final void addCommands()
   {
      switch (model.getIndex())
      {
         case 3:
            addCommand(SelectionScreen.applyCommand);
            addCommand(SelectionScreen.backCommand);

            break;

         case 4:
            addCommand(SelectionScreen.captureCommand);
            addCommand(Ralbezo.closeCommand);

            break;

         case 5:
            addCommand(SelectionScreen.confirmCommand);
            addCommand(SelectionScreen.closeCommand);

            break;

         case 6:
            addCommand(SelectionScreen.removeImageCommand);
            addCommand(Ralbezo.closeCommand);
      }
   }

   /**
    * A BaseView that is not an ImageScreen throws ClassCastException here.
    */
   public final void setModel(BaseView res)
   {
      this.model = (ImageScreen)res;
   }

   /**
    * Ignores the position and changes nothing.
    */
   public final void refresh(int pos)
   {
   }
}
