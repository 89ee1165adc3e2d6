/*
 * Serves rotating ads inside a MIDlet. The constructor reads a saved client id from a record
 * store, registers with the server, loads an ad list and starts two timers. Each nextAd call takes
 * the row at adIndex, builds its click URL into clickTarget, adds one exposure for its campaign to
 * exposureMap and returns text or an image. handleClick then either builds a landing form from the
 * parsed rich fields or opens clickTarget. saveExposures keeps the exposure totals encrypted in a
 * second record store, and sendExposures reports them to the server.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AdClient
{
  /**
   * Sent as partnerid on every request and used as the prefix of both record store names.
   */
  private int partnerId = 38086;

  private String connectUrl = "http://apps.buzzcity.net/connect.php";
  private String clickUrl = "http://click.buzzcity.net/click.php";
  private String fetchUrl = "http://apps.buzzcity.net/fetchads.php";
  private String exposureUrl = "http://apps.buzzcity.net/addexposures.php";
  private String imageUrl = "http://apps.buzzcity.net/showpng.php";

  /**
   * Set by loadAds from the first line's third column; it decides which column nextAd reads as
   * text and the offset used for rich fields.
   */
  private boolean textMode;

  private String clientId;

  /**
   * One row per response line and one decoded column per field; it starts empty, so nextAd returns
   * null until a load succeeds.
   */
  private String[][] ads = new String[0][];
  private String response;

  private int campaignId;
  private int imageSize;

  /**
   * Row that nextAd shows next; it wraps to 0 once it passes the last row.
   */
  private int adIndex;
  /**
   * Separate rotating index used for the text column and the image cache slot; it advances with
   * adIndex but wraps on its own.
   */
  private int textIndex;
  /**
   * Click URL of the ad last returned by nextAd; handleClick opens it for any ad that is not a
   * landing ad.
   */
  private String clickTarget;

  private String adType = null;

  private Date now;
  private String timestamp = null;

  private String userAgent;

  /**
   * Maps campaign id to a pending exposure count, merged by addExposure; saveExposures writes it
   * and sendExposures reports it and subtracts what was sent.
   */
  private Hashtable exposureMap;
  /**
   * Per-row counter; nextAd increments it and clears it in the same call, so it never holds more
   * than one exposure between calls.
   */
  private int[] exposureCounts;
  private String exposureParams = "";

  /**
   * Both intervals are static and shared by every instance; initialize may overwrite them from the
   * connect reply before the constructor schedules the timers.
   */
  private static int refreshMinutes = 10;
  private static int exposureMinutes = 17;

  private String[] lines = null;
  private String[] rowFields = null;

  private AdContent currentAd;

  private Image[] imageCache;

  private String storeName = "buzzcity";
  private String exposureStoreSuffix = "exposure";
  private RecordStore recordStore;
  /**
   * Record stores opened and not yet closed by this object; each open increments it and each
   * finally block decrements it.
   */
  private int storeOpenCount;

  /**
   * firstRun makes the first saveExposures call merge earlier stored exposures before writing;
   * richAd records whether the last ad shown carries landing fields.
   */
  private boolean firstRun, richAd;

  private MIDlet midlet;
  private Timer refreshTimer, exposureTimer;
  private RefreshTask refreshTask;
  private AutoSaveTask exposureTask;

  private Display display;

  private Form form;
  private Displayable current;
  /**
   * Landing fields of the current rich ad, each cut from its column after a fixed-length prefix;
   * the static getters pass them to the command listeners.
   */
  private String adKind, labelText, titleText, mediaType, linkUrl, linkText, phoneNumber, smsNumber, extraText;

  /**
   * One flag per row, set when that row contains an mtype= field.
   */
  private boolean richAds[];

  public AdClient(int id, int imageSize, MIDlet m)
  {
    // the partner id is fixed; the id argument is not used
    this.midlet = m;
    display = Display.getDisplay(midlet);

    // Only sizes 1 to 4 are kept; any other value, including 0 or a negative one, falls back to 3,
    // so 7 gives 3.
    if (imageSize > 0 && imageSize <= 4)
    {
      this.imageSize = imageSize;
    }
    else
    {
      this.imageSize = 3;
    }
    
    // Sent as the User-Agent header; if the platform property is missing, string concatenation
    // makes it start with "null".
    userAgent = System.getProperty("microedition.platform") + " J2ME_SDK";

    firstRun = true;

    exposureMap = new Hashtable();
    exposureCounts = new int[12];

    imageCache = new Image[12];
    for (int i = 0; i < imageCache.length; i++)
    {
      imageCache[i] = null;
    }
    
    richAds = new boolean[12];

    try
    {
      // initialize runs before the timers, so the first ad list and any intervals sent by the
      // server are in place. If it throws, no timer starts and the ad list stays empty.
      initialize();

      refreshTimer = new Timer();
      refreshTask = new RefreshTask(this);
      // The first run comes one full interval after construction; the default of 10 minutes is
      // 600000 ms.
      refreshTimer.scheduleAtFixedRate(refreshTask, refreshMinutes * 60 * 1000, refreshMinutes * 60 * 1000);

      exposureTimer = new Timer();
      exposureTask = new AutoSaveTask(this);
      // Unlike the refresh timer, this one uses fixed-delay scheduling, so a late run pushes the
      // later runs back.
      exposureTimer.schedule(exposureTask, exposureMinutes * 60 * 1000, exposureMinutes * 60 * 1000);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds a date-and-hour stamp with minutes and seconds fixed at zero, so every call within the
   * same hour gives the same value. Month and day are zero-padded but the hour is not: March 5 at
   * 9:41 gives -03-05 9:00:00 after the year. The result is then percent-encoded, so '-' becomes
   * %2d, the space %20 and ':' %3a.
   */
  private String currentTimestamp()
  {
    now = new Date();

    Calendar c = Calendar.getInstance();
    c.setTime(now);
    
    String month = String.valueOf(c.get(Calendar.MONTH) + 1);
    if (c.get(Calendar.MONTH) + 1 < 10)
    {
      month = "0" + month;
    }
    
    String day = String.valueOf(c.get(Calendar.DATE));
    if (c.get(Calendar.DATE) < 10)
    {
      day = "0" + day;
    }
    
    return urlEncode(c.get(Calendar.YEAR) + "-" + month + "-" + day + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + "00"
        + ":" + "00");
  }

  /**
   * Returns null while no ads are loaded; otherwise returns the ad at adIndex and advances the
   * rotation. Column 0 of a row holds extra click parameters, column 1 the campaign id with or
   * without cid=, and column 2 the text in text mode.
   */
  public final AdContent nextAd()
  {
    AdContent result = null;
    Image image = null;
    String text = "";

    timestamp = currentTimestamp();
    String adKey = null;

    current = display.getCurrent();

    clickTarget = null;

    // Wraps to the first row after the last one, and also when a reload has left fewer rows than
    // the current index.
    if (adIndex > ads.length - 1)
    {
      adIndex = 0;
    }
    
    if (ads.length > 0)
    {
      adKey = ads[adIndex][1];
      if (adKey.indexOf("cid=") != -1)
      {
        // cid=123 is cut after its 4 characters to give 123, and a bare 123 is parsed as it
        // stands; a key that is not numeric throws NumberFormatException out of nextAd.
        campaignId = Integer.parseInt(adKey.substring(4));
      }
      else
      {
        campaignId = Integer.parseInt(adKey);
      }
      
      richAd = richAds[adIndex];

      if(richAd)
      {
        // text ads carry one extra leading column
        int offset = textMode ? 1 : 0;
        // Each substring count drops the field's name prefix; a column shorter than its count
        // throws StringIndexOutOfBoundsException.
        adKind = ads[adIndex][2 + offset].substring(6);
        labelText = ads[adIndex][3 + offset].substring(7);
        titleText = ads[adIndex][4 + offset].substring(5);
        mediaType = ads[adIndex][5 + offset].substring(6);
        linkUrl = ads[adIndex][6 + offset].substring(6);
        linkText = ads[adIndex][7 + offset].substring(5);
        phoneNumber = ads[adIndex][8 + offset].substring(6);
        smsNumber = ads[adIndex][9 + offset].substring(7);
        extraText = ads[adIndex][10 + offset].substring(8);
      }

      if (textMode)
      {
        adType = "text";
        if (textIndex > ads.length - 1)
        {
          textIndex = 0;
        }
        
        // The text column is read through textIndex, not adIndex, and a 5-character text= prefix
        // is removed when present.
        if (ads[textIndex][2].indexOf("text=") != -1)
        {
          text = ads[textIndex][2].substring(5);
        }
        else
        {
          text = ads[textIndex][2];
        }
        textIndex++;
      }
      
      else
      {
        adType = "image";
        try
        {
          if (textIndex > ads.length - 1)
          {
            textIndex = 0;
          }
          
          // Images are fetched once per slot and reused until loadAds clears the cache; a failed
          // fetch leaves image null and the ad is still returned.
          image = imageCache[textIndex];
          if (image == null)
          {
            // The image is requested by campaign id and size, for example cid=123&imgsize=3.
            image = loadImage(imageUrl + "?cid=" + campaignId + "&imgsize=" + imageSize);
            imageCache[textIndex] = image;
          }
          
          textIndex++;
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }

      String extraParams = "";
      if (ads != null)
      {
        // If column 0 carries cntr=, columns 1 and 0 are appended as they are. Otherwise cid= is
        // built from the parsed id and followed by column 0 unless it is empty, so an empty column
        // 0 with id 123 gives &cid=123.
        if (ads[adIndex][0].indexOf("cntr=") != -1)
        {
          extraParams = "&" + ads[adIndex][1] + "&" + ads[adIndex][0];
        }
        else
        {
          if (!ads[adIndex][0].equals(""))
          {
            extraParams = "&" + ads[adIndex][0];
          }
          
          extraParams = "&cid=" + campaignId + extraParams;
        }
      }

      // With id 123 and an empty column 0 this yields
      // ?partnerid=38086&cid=123&browser=app_j2me&ts= and the stamp, which is already encoded.
      clickTarget = clickUrl + "?partnerid=" + partnerId + extraParams + "&browser=" + "app_j2me" + "&ts="
          + timestamp;

      // Each call moves one exposure straight into exposureMap and clears the row counter, so the
      // running totals live only in exposureMap.
      exposureCounts[adIndex]++;

      addExposure(campaignId, exposureCounts[adIndex]);
      exposureCounts[adIndex] = 0;
      adIndex++;

      if (textMode)
      {
        currentAd = new AdContent(adType, text);
      }
      else
      {
        currentAd = new AdContent(adType, image);
      }
      
      result = currentAd;
    }
    
    return result;
  }

  /**
   * Shows a landing form for a rich ad whose kind is landing; any other ad opens clickTarget
   * through platformRequest. Items are added in a fixed order and only for fields that are not
   * empty, and their listeners read the fields back through the static getters.
   */
  public final void handleClick()
  {
    // Keeps the screen shown before the form, which the listeners can read through getCurrent.
    current = display.getCurrent();
    
    if(richAd && adKind.equals("landing"))
    {
      if (adKind.equals("landing"))
      {
        Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        form = new Form(labelText);
        Command backCommand = new Command("Back", Command.BACK, 0);
        form.addCommand(backCommand);
        form.setCommandListener(new BackCommandListener(this));

        if (labelText.length() > 0)
        {
          StringItem itmL = new StringItem("", labelText, Item.BUTTON);
          itmL.setDefaultCommand(new Command("Call", Command.OK, 1));

          itmL.setItemCommandListener(new DialCommandListener(this));

          itmL.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_TOP);
          itmL.setFont(f);

          form.append(itmL);
        }

        if (mediaType.length() > 0)
        {
          if (mediaType.indexOf("image") != -1)
          {
            try
            {
              // Image media is fetched through the image URL with url= set to the link; a failed
              // fetch leaves the image out of the form.
              Image image = loadImage(imageUrl + "?url=" + linkUrl);
              ImageItem iI = new ImageItem("", image, Item.LAYOUT_CENTER, null, Item.BUTTON);
              form.append(iI);
            }
            catch(IOException e)
            {

            }
          }
          else
          {
            StringItem itm = new StringItem("Download", "",
                Item.HYPERLINK);
            itm.setFont(f);
            itm.setDefaultCommand(new Command("Download", Command.OK, 1));

            itm.setItemCommandListener(new OpenLinkCommandListener(this));
            form.append(itm);
          }
        }

        if (titleText.length() > 0)
        {
          StringItem itm = new StringItem(titleText, "", Item.PLAIN);
          itm.setFont(f);
          form.append(itm);
        }

        if (linkText.length() > 0)
        {
          StringItem itmLink = new StringItem("", linkText,
              Item.HYPERLINK);
          itmLink.setFont(f);
          itmLink.setDefaultCommand(new Command("Link", Command.OK, 1));
          itmLink.setItemCommandListener(new WebsiteCommandListener(this));
          form.append(itmLink);
          // Spacers as wide as the form and 10 pixels high separate the link and call items from
          // what follows.
          Spacer sep = new Spacer(form.getWidth(), 10);
          form.append(sep);
        }

        if (phoneNumber.length() > 0)
        {
          StringItem itmCall = new StringItem("", "Click to call",
              Item.BUTTON);
          itmCall
              .setDefaultCommand(new Command("Call", Command.OK, 1));

          itmCall.setItemCommandListener(new CallCommandListener(this));

          itmCall.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_TOP);
          itmCall.setFont(f);

          form.append(itmCall);

          Spacer sep = new Spacer(form.getWidth(), 10);
          form.append(sep);
        }

        if (smsNumber.length() > 0)
        {
          StringItem itmSMS = new StringItem("", "Click to SMS",
              Item.BUTTON);
          itmSMS.setDefaultCommand(new Command("Send SMS", Command.OK, 2));

          itmSMS.setItemCommandListener(new SmsCommandListener(this));

          itmSMS.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_BOTTOM);

          itmSMS.setFont(f);

          form.append(itmSMS);
        }

        display.setCurrent(form);
      }
    }
    else
    {
      try
      {
        // The device handles the URL; a ConnectionNotFoundException is only printed.
        midlet.platformRequest(clickTarget);
      }
      catch(ConnectionNotFoundException cnfe)
      {
        cnfe.printStackTrace();
      }
    }
  }

  /**
   * Adds to a campaign's total and creates the entry on first use; zero or negative counts are
   * ignored. For example, an existing 4 plus 2 stores 6.
   */
  private void addExposure(int cid, int exposures)
  {
    if (exposures > 0)
    {
      Integer key = new Integer(cid);
      if (exposureMap.containsKey(key))
      {
        int v = ((Integer) exposureMap.get(key)).intValue();
        v += exposures;
        Integer value = new Integer(v);
        exposureMap.put(key, value);
      }
      else
      {
        Integer value = new Integer(exposures);
        exposureMap.put(key, value);
      }
      
    }
  }

  /**
   * Reads the whole body as UTF-8, one character at a time, into a string. The stream and
   * connection are closed in every case, and a close failure surfaces as IOException.
   */
  private String httpGet(String url) throws IOException
  {    
    HttpConnection hc = null;
    InputStream in = null;
    
    StringBuffer sb = new StringBuffer();
    
    try
    {
      hc = (HttpConnection) Connector.open(url);
      hc.setRequestMethod("GET");
      hc.setRequestProperty("IF-Modified-Since", "20 Jan 2001 16:19:14 GMT");
      hc.setRequestProperty("User-Agent", userAgent);
      hc.setRequestProperty("Content-Language", "en-CA");
      hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      in = hc.openDataInputStream();
      
      InputStreamReader r = new InputStreamReader(in, "UTF-8");
     
      int r0;
      while((r0= r.read()) >= 0)
      {
        sb.append((char)r0);
      }
    }
    catch(Throwable e)
    {
      // a failed request fails the caller, which must not take what was read so far
      throw new IOException(e.toString());
    }
    finally
    {
      if (in != null)
      {
        in.close();
      }
      if (hc != null)
      {
        hc.close();
      }
    }
    return sb.toString();
  }

  /**
   * Replaces ads, richAds and the image cache from one fetch. A first line containing cid= marks a
   * semicolon-separated list, and text mode is set when its third field holds text=. Otherwise the
   * list is comma-separated, and text mode is set when the third field is longer than 5
   * characters. The separator chosen from the first line is used for every line.
   */
  private String[][] loadAds(String url)
  {
    richAds = new boolean[12];
    for (int i = 0; i < richAds.length; i++)
    {
      richAds[i] = false;
    }
      
    try
    {
      response = httpGet(url);

      // A failed request throws before this point and the earlier ads stay in place; any later
      // error ends in the empty list set below.
      ads = null;

      // split returns at least one element, so a blank response still gives one empty line.
      lines = split(response, "\n");
      if (lines.length > 0)
      {
        if (lines[0].indexOf("cid=") != -1)
        {
          rowFields = split(lines[0], ";");
          textMode = (rowFields[2].indexOf("text=") != -1) ? true : false;
        }
        else
        {
          rowFields = split(lines[0], ",");
          if (rowFields.length >= 3)
          {
            textMode = (rowFields[2].length() > 5) ? true : false;
          }
        }

        ads = new String[lines.length][rowFields.length];

        // Arrays get at least 12 slots, as in the constructor: 15 lines give 15 slots and 5 lines
        // give 12. exposureCounts only ever grows.
        int count = Math.max(lines.length, 12);
        richAds = new boolean[count];
        imageCache = new Image[count];
        if (exposureCounts.length < count)
        {
          exposureCounts = new int[count];
        }

        for (int i = 0; i < lines.length; i++)
        {
          if (lines[0].indexOf("cid=") != -1)
          {
            rowFields = split(lines[i], ";");
          }
          else
          {
            rowFields = split(lines[i], ",");
          }
          ads[i] = new String[rowFields.length];
          
          // A row counts as rich when any of its fields contains mtype=.
          if ( lines[i].indexOf("mtype=") != -1 )
          {
            richAds[i] = true;
          }
          else
          {
            richAds[i] = false;
          }

          for (int j = 0; j < rowFields.length - 1; j++)
          {
            // Call and SMS fields are kept after Utils.urlDecode with their '+' characters intact;
            // every other field has '+' turned into a space after decoding.
            if( rowFields[j].indexOf("mcall=") != -1 || rowFields[j].indexOf("msmsto=")  != -1 )
            {
              ads[i][j] = Utils.urlDecode(rowFields[j]);
            }
            else
            {
              ads[i][j] = Utils.urlDecode(rowFields[j]).replace('+', ' ');
            }
          }
        }
      }
      
      // The cache is rebuilt empty to match the new row count, so nextAd fetches each image again.
      imageCache = new Image[richAds.length];
      for (int i = 0; i < imageCache.length; i++)
      {
        imageCache[i] = null;
      }
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch(Exception e)
    {
      // another error has occurred: no ads rather than a broken list
      ads = new String[0][];
    }
    
    return ads;
  }

  /**
   * Downloads the whole resource byte by byte and decodes it. It returns null for a null path or
   * an empty body, and it closes the stream and connection even when decoding throws.
   */
  private static Image loadImage(String path) throws IOException
  {
    if (path == null)
    {
      return null;
    }

    Image image = null;
    DataInputStream dataIn;
    ContentConnection con;
    con = (ContentConnection) Connector.open(path);
    dataIn = con.openDataInputStream();

    try
    {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      int r;
      
      while((r = dataIn.read()) != -1)
      {
        byteOut.write(r);
      }
      
      byte[] data = byteOut.toByteArray();
      byteOut.close();
      if (data.length > 0)
      {
        image = Image.createImage(data, 0, data.length);
      }
    }
    finally
    {
      if (dataIn != null)
      {
        dataIn.close();
      }
      if (con != null)
      {
        con.close();
      }
    }
    
    if (image == null)
    {
      return null;
    }
    
    return image;
  }

  /**
   * Cuts data at each occurrence of token and keeps empty pieces; the text after the last token is
   * always added. Splitting a,,b on a comma gives a, an empty piece and b; an empty string gives
   * one empty element.
   */
  private static String[] split(String data, String token)
  {
    Vector words = new Vector();
    String[] result;
    
    int i = data.indexOf(token);
    while(i >= 0)
    {
      words.addElement(data.substring(0, i));
      data = data.substring(i + token.length());
      i = data.indexOf(token);
    }
    
    words.addElement(data);
    
    result = new String[words.size()];
    
    if (words.size() > 0)
    {
      for (int j = 0; j < words.size(); j++)
      {
        result[j] = (String) words.elementAt(j);
      }
    }
    
    return result;
  }

  /**
   * Keeps ASCII letters and digits and writes every other character as % plus its lowercase hex
   * code, zero-padded below 0x10, so a space gives %20. The exception at the end of the string
   * returns the text built so far; null input gives null.
   */
  private static String urlEncode(String val)
  {
    StringBuffer sb = null;
    char cH;
    
    if (val != null)
    {
      sb = new StringBuffer();
      int i = 0;
      try
      {
        // runs until charAt goes past the end of the string
        while(1 == 1){
        cH = val.charAt(i++);
        if ((cH >= '0' && cH <= '9') 
            || (cH >= 'A' && cH <= 'Z')
            || (cH >= 'a' && cH <= 'z'))
        {
          sb.append(cH);
        }
        else
        {
          sb.append("%");
          if (cH <= 0x0f)
          {
            sb.append("0");
          }
          sb.append(Integer.toHexString(cH));
        }
      }
      }
      catch(Exception e)
      {
        return sb.toString();
      }
    }
    return null;
  }

  /**
   * Merges the records written by saveExposures into exposureMap, then deletes the store, so each
   * stored record is merged only once. Each record is decrypted with a key built from the store
   * name and read as timestamp*cid:count,cid:count.
   */
  private void loadExposures() throws RecordStoreException
  {
    String exRecordName, encKey;

    exRecordName = String.valueOf(partnerId) + exposureStoreSuffix;
    encKey = exRecordName + "J2MESDK";

    recordStore = RecordStore.openRecordStore(exRecordName, true);
    storeOpenCount++;

    try
    {
      if (recordStore.getNumRecords() > 0)
      {
        // The buffer starts at 5 bytes and grows to the largest record size seen.
        byte[] data = new byte[5];
        XorCipher cipher = new XorCipher(encKey.getBytes());

        for (int i = 1; i <= recordStore.getNumRecords(); i++)
        {
          if (recordStore.getRecordSize(i) > data.length)
          {
            data = new byte[recordStore.getRecordSize(i)];
          }
          recordStore.getRecord(i, data, 0);

          byte[] plain = cipher.decrypt(data);
          String[] parts = split(new String(plain), "*");
          // Records without exactly one '*' are skipped. A malformed pair throws
          // NumberFormatException, but the finally block still closes and deletes the store.
          if (parts.length == 2)
          {
            String[] elements = split(parts[1], ",");
            for (int j = 0; j < elements.length; j++)
            {
              String[] item = split(elements[j], ":");
              addExposure(Integer.parseInt(item[0]), Integer.parseInt(item[1]));
            }
          }
        }
      }
    }
    finally
    {
      recordStore.closeRecordStore();
      recordStore = null;
      storeOpenCount--;

      // listRecordStores gives null when the suite owns no stores, so the delete is only tried
      // when some store exists; it comes after the close because MIDP refuses to delete an open
      // store.
      if (RecordStore.listRecordStores() != null)
      {
        RecordStore.deleteRecordStore(exRecordName);
      }
    }
  }

  /**
   * Reads a stored client id from record 1, registers at the connect URL, saves a newly received
   * id when none was stored, then fetches the ad list. With no stored id, the request carries
   * clientid=null. Returns whether a client id is known.
   */
  private boolean initialize() throws RecordStoreException
  {
    byte[] data;
    boolean hasKey = false;

    recordStore = RecordStore.openRecordStore(String.valueOf(partnerId) + storeName, true);
    storeOpenCount++;

    try
    {
      if (recordStore.getNumRecords() != 0)
      {
        hasKey = true;
        data = new byte[5];
        int r;
        try
        {
          for (int i = 1; i <= recordStore.getNumRecords(); i++)
          {
            if (recordStore.getRecordSize(i) > data.length)
            {
              data = new byte[recordStore.getRecordSize(i)];
            }

            r = recordStore.getRecord(i, data, 0);
            if (i == 1)
            {
              clientId = new String(data, 0, r);
            }
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }

      String response = httpGet(connectUrl + "?partnerid=" + partnerId + "&clientid=" + clientId + "&v=" + "2"
          + "&step=" + "0.9.5");

      // The connect reply is either semicolon-separated name=value fields or a bare client id.
      if (response.indexOf(";") != -1)
      {
        String[] fields = split(response, ";");
        for (int i = 0; i < fields.length; i++)
        {
          if (fields[i].indexOf("clientid=") != -1)
          {
            clientId = fields[i].substring(9);
          }
          else if (fields[i].indexOf("refresh_min=") != -1)
          {
            // The substring counts 12 and 16 are the lengths of the refresh_min= and
            // addexposure_min= prefixes.
            refreshMinutes = Integer.parseInt(fields[i].substring(12));
          }
          else if (fields[i].indexOf("addexposure_min=") != -1)
          {
            exposureMinutes = Integer.parseInt(fields[i].substring(16));
          }
        }
        
        // A received id is stored only when the store was empty, so an existing record 1 is never
        // replaced.
        if (!hasKey && !clientId.equals(""))
        {
          data = clientId.getBytes();
          recordStore.addRecord(data, 0, data.length);
        }
      }
      else
      {
        if (!hasKey && !response.equals(""))
        {
          clientId = response;
          if (!clientId.equals(""))
          {
            data = clientId.getBytes();
            recordStore.addRecord(data, 0, data.length);
          }
        }
      }
      ads = loadAds(fetchUrl + "?partnerid=" + partnerId + "&clientid=" + clientId + "&v=" + "2" + "&mads=1");
    }
    finally
    {
      recordStore.closeRecordStore();
      recordStore = null;
      storeOpenCount--;

      // returning here also discards any failure from the block above
      if (clientId != null)
      {
        return true;
      }
      return false;
    }
  }

  /**
   * Writes exposureMap as one encrypted record of the form timestamp*cid:count,cid:count. On the
   * first call, the records left by earlier saves are merged into the map and their store deleted
   * before the new record is added. If nothing is written, the store is deleted instead.
   */
  public final void saveExposures() throws RecordStoreException
  {
    String rName = String.valueOf(partnerId) + exposureStoreSuffix;

    if (firstRun)
    {
      loadExposures();
      firstRun = false;
    }

    recordStore = RecordStore.openRecordStore(rName, true);
    storeOpenCount++;

    exposureParams = "";

    try
    {
      timestamp = currentTimestamp();

      Enumeration keys = exposureMap.keys();
      while(keys.hasMoreElements())
      {
        Integer k = (Integer) keys.nextElement();
        Integer v = (Integer) exposureMap.get(k);
        exposureParams = exposureParams + k + ":" + v + ",";
      }
      
      // Needs at least one id:count pair plus its comma, which is then removed: a map holding
      // 123=4 gives 123:4, and then 123:4 again without the comma.
      if (exposureParams.length() > 3)
      {
        exposureParams = exposureParams.substring(0, exposureParams.length() - 1);
        String eInfo = timestamp + "*" + exposureParams;

        // Uses the same name-based key that loadExposures builds, so the record decrypts there.
        XorCipher cipher = new XorCipher((rName + "J2MESDK").getBytes());
        byte[] data = eInfo.getBytes();
        data = cipher.encrypt(data);

        recordStore.addRecord(data, 0, data.length);
      }
    }
    finally
    {
      recordStore.closeRecordStore();
      storeOpenCount--;
      recordStore = null;
      // Deleting the store when nothing was written also removes records kept from earlier saves.
      if (exposureParams.length() < 3)
      {
        if (RecordStore.listRecordStores() != null)
        {
          RecordStore.deleteRecordStore(rName);
        }
      }
    }
  }

  /**
   * Turns '+' into spaces, then replaces each '%' and the two hex digits after it with that
   * character, so a%20b becomes a b. A '%' with fewer than two characters after it throws.
   */
  private static String urlDecode(String raw)
  {
    String result = raw.replace('+', ' ');
    String[] elements = split(result, "%");
    
    if (elements.length > 1)
    {
      result = "";
      for (int i = 0; i < elements.length; i++)
      {
        if (i > 0)
        {
          char c0 = (char) Integer.parseInt(elements[i].substring(0, 2), 16);
          elements[i] = c0 + elements[i].substring(2);
        }
        result += elements[i];
      }
    }
    return result;
  }

  /**
   * These static methods let the other classes in the package read this object's private fields
   * and call its private steps.
   */
  static Displayable getCurrent(AdClient client)
  {
    return client.current;
  }

  static Display getDisplay(AdClient client)
  {
    return client.display;
  }

  static String getPhoneNumber(AdClient client)
  {
    return client.phoneNumber;
  }

  static MIDlet getMidlet(AdClient client)
  {
    return client.midlet;
  }

  static String getLinkUrl(AdClient client)
  {
    return client.linkUrl;
  }

  static String getLinkText(AdClient client)
  {
    return client.linkText;
  }

  static String getSmsNumber(AdClient client)
  {
    return client.smsNumber;
  }

  static String getExtraText(AdClient client)
  {
    return client.extraText;
  }

  /**
   * Replaces the ad list and returns the same array, leaving the rotation indexes unchanged.
   */
  static String[][] setAds(AdClient client, String[][] ads)
  {
    client.ads = ads;
    return ads;
  }

  static String getFetchUrl(AdClient client)
  {
    return client.fetchUrl;
  }

  static int getPartnerId(AdClient client)
  {
    return client.partnerId;
  }

  static String getClientId(AdClient client)
  {
    return client.clientId;
  }

  /**
   * loadAds also stores the parsed list in ads before returning it.
   */
  static String[][] fetchAds(AdClient client, String url)
  {
    return client.loadAds(url);
  }

  static boolean isFirstRun(AdClient client)
  {
    return client.firstRun;
  }

  static void restoreExposures(AdClient client) throws RecordStoreException
  {
    client.loadExposures();
  }

  /**
   * Always returns false.
   */
  static boolean clearFirstRun(AdClient client)
  {
    client.firstRun = false;
    return false;
  }

  // reports the collected exposures to the server and resets the counters
  static void sendExposures(AdClient client) throws IOException
  {
    client.timestamp = client.currentTimestamp();
    client.exposureParams = "";
    if (!client.exposureMap.isEmpty())
    {
      // sent copies the counts included in this report, taken before the request goes out.
      Hashtable sent = new Hashtable();
      Enumeration keys = client.exposureMap.keys();
      while(keys.hasMoreElements())
      {
        Integer k = (Integer) keys.nextElement();
        Integer v = (Integer) client.exposureMap.get(k);
        sent.put(k, v);
        client.exposureParams = client.exposureParams + k + ":" + v + ",";
      }
      // The trailing comma is dropped, so 123=4 and 7=1 give 123:4,7:1 in enumeration order.
      client.exposureParams = client.exposureParams.substring(0, client.exposureParams.length() - 1);
      if (client.exposureParams.length() > 3)
      {
        // If httpGet throws, the method stops here and exposureMap keeps every count for the next
        // report.
        client.httpGet(client.exposureUrl + "?partnerid=" + client.partnerId + "&clientid=" + client.clientId
            + "&cidnum=" + client.exposureParams + "&ts=" + client.timestamp);
      }
      client.exposureParams = "";
      // only the exposures reported are taken off; those counted meanwhile wait for the next report
      for (keys = sent.keys(); keys.hasMoreElements();)
      {
        Integer k = (Integer) keys.nextElement();
        // Each entry is removed and added back as the difference, and addExposure drops it when
        // that is 0: sent 4 and now 6 leaves 2.
        client.addExposure(k.intValue(), ((Integer) client.exposureMap.remove(k)).intValue() - ((Integer) sent.get(k)).intValue());
      }
      // Only the first ads.length counters are cleared.
      for (int i = 0; i < client.ads.length; i++)
      {
        client.exposureCounts[i] = 0;
      }
    }
  }
}
