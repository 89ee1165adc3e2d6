/*
 * Holds one stored message on top of RecordBase: sender details, photo, and read, visibility and
 * star flags. readFrom and writeTo handle the fields after the base part in one fixed order, so
 * the two methods must change together. parse builds a record from a key-value entry. getLabel and
 * getIcon supply the text and icon for a list row.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

public final class MessageRecord extends RecordBase
{
   public String fromName = "";
   public byte[] photo = null;
   public boolean unread = false;
   public String sender = "";
   public String link = "";
   public String firstName = "";
   public String lastName = "";
   public boolean visible = true;
   public boolean starred = false;

   public final void readFrom(DataInputStream dis)
   {
      super.readFrom(dis);

      // An AppException or IOException is swallowed here, so a truncated record keeps its prior
      // values for every field after the failure point.
      try
      {
         fromName = dis.readUTF();
         // The photo uses SessionTask's typed value format, which matches writeValue in writeTo.
         photo = (byte[])SessionTask.readValue(dis);
         unread = dis.readBoolean();
         sender = dis.readUTF();
         link = dis.readUTF();
         firstName = dis.readUTF();
         lastName = dis.readUTF();
         visible = dis.readBoolean();
         starred = dis.readBoolean();
      }
      catch (AppException e)
      {
      }
      catch (IOException e)
      {
      }
   }

   public final void writeTo(DataOutputStream dos)
   {
      super.writeTo(dos);

      try
      {
         dos.writeUTF(fromName);
         SessionTask.writeValue(dos, photo);
         dos.writeBoolean(unread);
         dos.writeUTF(sender);
         dos.writeUTF(link);
         dos.writeUTF(firstName);
         dos.writeUTF(lastName);
         dos.writeBoolean(visible);
         dos.writeBoolean(starred);
      }
      catch (AppException e)
      {
      }
      catch (IOException e)
      {
      }
   }

   public final RecordBase newInstance()
   {
      return new MessageRecord();
   }

   public final RecordFilter getFilter()
   {
      // Matches stored records by this record's id.
      return new RecordKeyFilter(this, this.id);
   }

   public final String getStoreName()
   {
      return Dispatcher.RM;
   }

   /**
    * Keys: b body, f fromName, p number, s sender, a full name with ap, t time, i photo, l link, u
    * starred. body and fromName are copied as returned. The other keys apply only when non-empty,
    * except p, whose absence sets name to empty.
    */
   public static MessageRecord parse(SettingsStore rec, long basedate, int offset)
   {
      MessageRecord record = new MessageRecord();
      String value;

      record.body = rec.getEntry("b");
      record.fromName = rec.getEntry("f");

      if (Utils.isEmpty(value = rec.getEntry("p")) == false)
      {
         record.name = Utils.toStoredNumber(value);
      }
      else
      {
         record.name = "";
      }

      if (Utils.isEmpty(value = rec.getEntry("s")) == false)
      {
         record.sender = value;
      }

      String fullName;

      if (Utils.isEmpty(fullName = rec.getEntry("a")) == false)
      {
         // An ap of 1, after trimming, hides the record; any other value, or none, keeps it
         // visible. This check runs only when a full name is present.
         if (Utils.isEmpty(value = rec.getEntry("ap")) == false && value.trim().equals("1"))
         {
            record.visible = false;
         }
         else
         {
            record.visible = true;
         }

         String[] nameParts = Utils.splitName(fullName);

         // A null split leaves firstName and lastName empty.
         if (nameParts != null)
         {
            record.firstName = nameParts[0];
            record.lastName = nameParts[1];
         }
      }

      record.unread = false;

      // KeyValueRecord "t" is in seconds; e.g. t=5, basedate=1000, offset=2 gives 5*1000+1000+2 = 6002. A
      // missing or non-numeric "t" throws here.
      record.id = Long.parseLong(rec.getEntry("t")) * 1000 + basedate + (offset);

      String entry = rec.getEntry("i");

      try
      {
         // An empty i gives an empty photo array. A decode failure is swallowed and leaves photo
         // null.
         if (Utils.isEmpty(entry) == false)
         {
            record.photo = Base64Codec.decode(entry);
         }
         else
         {
            record.photo = new byte[0];
         }
      }
      catch (Exception e)
      {
      }

      if (Utils.isEmpty(entry = rec.getEntry("l")) == false)
      {
         record.link = entry;
      }

      if (Utils.isEmpty(value = rec.getEntry("u")) == false)
      {
         // Only the exact value 1 stars the message.
         if (value.equals("1"))
         {
            record.starred = true;
         }
      }

      return record;
   }

   /**
    * The index argument is ignored; truncation uses defaultLimit and appends "..." to a label at
    * or over that length.
    */
   public final String getLabel(int index)
   {
      String text;

      if (Utils.isEmpty(body))
      {
         text = LangStrings.getString(7006);
      }
      else
      {
         text = body;
      }

      String label;

      // With no sender, the label comes from the number. The name field itself is overwritten with
      // the prefixed number on every call.
      if (Utils.isEmpty(sender))
      {
         name = Utils.applyPrefix(name, Settings.getInstance().getPrefix());
         label = Utils.shortenNumber(name);

         // When the shortened label equals fromName, the full number is shown instead, unless the
         // number is empty or 00.
         if (label.equals(fromName) && name.equals("00") == false && name.equals("") == false)
         {
            label = name;
         }
         else if (label.equals(name))
         {
            // When the label equals the number, fromName replaces it only if the number is empty
            // or 00 and fromName is non-empty. Otherwise the label stays as it is.
            if (!(name.equals("00") || name.equals("")) || Utils.isEmpty(fromName))
            {
               if (Utils.isEmpty(fromName))
               {
                  label = name;
               }
            }
            else
            {
               label = fromName;
            }
         }
      }
      else
      {
         label = sender;
      }

      label += " - " + text;

      int dim = label.length();

      StringBuffer res = new StringBuffer();

      // Example: with defaultLimit 20, a 25-character label becomes its first 20 characters plus
      // "...", 23 in all, while a 19-character label is kept whole.
      res.append(dim < defaultLimit ? label : (label.substring(0, defaultLimit) + "..."));

      return res.toString();
   }

   public final Image getIcon()
   {
      if (unread)
      {
         return Utils.unreadIcon();
      }

      return Utils.readIcon();
   }
   /**
    * Returns a fresh default record, not a copy of this record's fields. loadAllEntries uses it as
    * a blank to read into.
    */
   public final StateHolder copy()
   {
      return new MessageRecord();
   }
}
