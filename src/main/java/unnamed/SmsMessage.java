/*
 * Holds one message record: addressing strings, count and credit numbers, and delivery-tracking
 * fields that use -1 as "not set". readFrom and writeTo stream every field in one fixed order, so
 * the two must change together and stored records depend on that order. hasChanges compares the
 * editable fields, copyFrom carries delivery fields over, and getLabel builds a per-type display
 * name while updating SmsEntry prices.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class SmsMessage extends Request implements StateHolder {
   public int id;
   public int folderId;
   public int type;
   public String name = "";
   public String recipient = "";
   public String sender = "";
   public String reference = "";
   public String extra = "";
   public boolean selected = false;
   /**
    * credits is reset by Utils.resetStaleCredits and summed by MessageForm; count is the number
    * shown in its list.
    */
   public int count;
   public int credits;
   public long timestamp = 0L;
   public String body = "";
   /**
    * status through expiry form the group that copyFrom copies; MessageForm treats remoteId and
    * expiry of -1 as absent.
    */
   public int status = -1;
   public byte sendMode = 0;
   public long startTime = -1L;
   public long endTime = -1L;
   public int retries = -1;
   public int remoteId = -1;
   public byte state = 0;
   public long deliveryTime = -1L;
   public int rule = -1;
   public long expiry = -1L;
   public long scheduleTime = -1L;
   public byte level = 1;
   public boolean enabled = false;
   public boolean ready = true;
   public byte deliveryStatus = 1;

   static {
      // looked up once; the array is not kept
      String[] labels = new String[]{LangStrings.getString(2027), LangStrings.getString(2028), LangStrings.getString(2029), LangStrings.getString(2030)};
   }

   public SmsMessage() {
   }

   /**
    * Sets only the editable fields; counters and delivery fields keep their defaults and extra
    * stays empty.
    */
   public SmsMessage(int id, int folderId, int type, String name, String recipient, String sender, String reference, boolean selected, String body) {
      this.id = id;
      this.folderId = folderId;
      this.type = type;
      this.name = name;
      this.recipient = recipient;
      this.sender = sender;
      this.reference = reference;
      this.selected = selected;
      this.body = body;
   }

   /**
    * Any exception, such as end of stream, is swallowed: fields read before it keep their new
    * values and the rest keep their old ones.
    */
   public final void readFrom(DataInputStream in) {
      try {
         this.id = in.readInt();
         this.folderId = in.readInt();
         this.type = in.readInt();
         this.name = in.readUTF();
         this.recipient = in.readUTF();
         this.sender = in.readUTF();
         this.reference = in.readUTF();
         this.extra = in.readUTF();
         this.selected = in.readBoolean();
         this.count = in.readInt();
         this.credits = in.readInt();
         this.timestamp = in.readLong();
         this.body = in.readUTF();
         this.status = in.readInt();
         this.sendMode = in.readByte();
         this.startTime = in.readLong();
         this.endTime = in.readLong();
         this.retries = in.readInt();
         this.remoteId = in.readInt();
         this.state = in.readByte();
         this.deliveryTime = in.readLong();
         this.rule = in.readInt();
         this.expiry = in.readLong();
         this.scheduleTime = in.readLong();
         this.level = in.readByte();
         this.enabled = in.readBoolean();
         this.ready = in.readBoolean();
         this.deliveryStatus = in.readByte();
      } catch (Exception e) {
      }
   }

   public final int getId() {
      return this.id;
   }

   /**
    * String fields must be non-null: writeUTF throws NullPointerException for null, which this
    * IOException catch does not handle.
    */
   public final void writeTo(DataOutputStream out) {
      try {
         out.writeInt(this.id);
         out.writeInt(this.folderId);
         out.writeInt(this.type);
         out.writeUTF(this.name);
         out.writeUTF(this.recipient);
         out.writeUTF(this.sender);
         out.writeUTF(this.reference);
         out.writeUTF(this.extra);
         out.writeBoolean(this.selected);
         out.writeInt(this.count);
         out.writeInt(this.credits);
         out.writeLong(this.timestamp);
         out.writeUTF(this.body);
         out.writeInt(this.status);
         out.writeByte(this.sendMode);
         out.writeLong(this.startTime);
         out.writeLong(this.endTime);
         out.writeInt(this.retries);
         out.writeInt(this.remoteId);
         out.writeByte(this.state);
         out.writeLong(this.deliveryTime);
         out.writeInt(this.rule);
         out.writeLong(this.expiry);
         out.writeLong(this.scheduleTime);
         out.writeByte(this.level);
         out.writeBoolean(this.enabled);
         out.writeBoolean(this.ready);
         out.writeByte(this.deliveryStatus);
      } catch (IOException e) {
      }
   }

   public final void setId(int id) {
      this.id = id;
   }

   /**
    * Checks only name, recipient, sender, reference, selected, body and ready, returning true at
    * the first difference; both arguments must be non-null.
    */
   public static boolean hasChanges(SmsMessage first, SmsMessage second) {
      if (!Utils.equal(first.name, second.name)) {
         return true;
      } else if (!Utils.equal(first.recipient, second.recipient)) {
         return true;
      } else if (!Utils.equal(first.sender, second.sender)) {
         return true;
      } else if (!Utils.equal(first.reference, second.reference)) {
         return true;
      } else if (first.selected != second.selected) {
         return true;
      } else if (!Utils.equal(first.body, second.body)) {
         return true;
      } else {
         return first.ready != second.ready;
      }
   }

   /**
    * True for every type except 2 and 3, e.g. 1 or 4.
    */
   public final boolean isOtherType() {
      return this.type != 3 && this.type != 2;
   }

   /**
    * Returns a fresh default instance; none of this record's fields are carried over.
    */
   public final StateHolder copy() {
      return new SmsMessage();
   }

   /**
    * Copies only status through expiry; scheduleTime, level, enabled, ready, deliveryStatus and
    * the editable fields stay. A null argument changes nothing.
    */
   public final void copyFrom(SmsMessage other) {
      if (other != null) {
         this.status = other.status;
         this.sendMode = other.sendMode;
         this.startTime = other.startTime;
         this.endTime = other.endTime;
         this.retries = other.retries;
         this.remoteId = other.remoteId;
         this.state = other.state;
         this.deliveryTime = other.deliveryTime;
         this.rule = other.rule;
         this.expiry = other.expiry;
      }
   }

   public final boolean isInvalid() {
      // && binds tighter than ||: true when both recipient and sender are non-empty, or
      // deliveryStatus is 0 or 2; the default deliveryStatus 1 with an empty sender gives false.
      return !Utils.isEmpty(this.recipient) && !Utils.isEmpty(this.sender) || this.deliveryStatus == 2 || this.deliveryStatus == 0;
   }

   public final Hashtable toHashtable() {
      Hashtable table;
      (table = new Hashtable(3)).put("", String.valueOf(String.valueOf("")).concat(String.valueOf(this.type)));
      table.put("", this.recipient);
      if (!Utils.isEmpty(this.sender)) {
         table.put("", Utils.orDefault(this.sender, ""));
      } else {
         table.put("", "");
      }

      return table;
   }

   public final String getLabel(boolean withCredits) {
      String suffix = LangStrings.getString(6098);
      // Only type 1 and the default branch fill creditsText, so withCredits has no effect for
      // types 2 to 4.
      boolean showCredits = withCredits && ActionScreen.countRecipients() > 0;
      String creditsText = "";

      switch(this.type) {
         case 1:
            if (showCredits) {
               creditsText = " (" + this.credits + ")";
            }

            return LangStrings.getString(207) + creditsText;
         case 2:
            try {
               // Types 2, 3 and 4 push their service value into SmsEntry's default, max or min
               // price; a failed lookup is ignored and the label is still returned.
               SmsEntry.setDefaultPrice(Dispatcher.getService(this.type).value);
            } catch (Exception e) {
            }

            return "Basic" + creditsText;
         case 3:
            try {
               SmsEntry.setMaxPrice(Dispatcher.getService(this.type).value);
            } catch (Exception e) {
            }

            return "Classic" + creditsText;
         case 4:
            try {
               SmsEntry.setMinPrice(Dispatcher.getService(this.type).value);
            } catch (Exception e) {
            }

            return "Ralbezo " + SmsEntry.getMinPrice() + suffix + creditsText;
         default:
            try {
               SmsEntry entry = Dispatcher.getService(this.type);
               if (showCredits) {
                  creditsText = " (" + this.credits + ")";
               }

               // drop the "SMS " prefix from the name
               if (this.name.startsWith("SMS ") && this.name.length() > 4) {
                  return this.name.substring(4) + " " + entry.value + suffix + creditsText;
               }

               return this.name + " " + entry.value + suffix + creditsText;
            } catch (Exception e) {
               return this.name;
            }
      }
   }
}
