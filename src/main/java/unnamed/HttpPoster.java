/*
 * Sends a form-encoded POST to /b.php on the host given at construction and returns the reply body
 * as a string. post opens the connection, writes the body and reads the reply. It then either
 * hands the live streams and connection to SessionSender for reuse or closes them through execute.
 * execute also serves as a cancel: post checks the flag it sets before writing and before reading.
 * Failures come out as ServiceException code 1 for a security refusal, 2 for connect, write or
 * cancel, and 3 for read errors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import ralbezo.Ralbezo;

public final class HttpPoster extends Action
{
   private HttpConnection conn;
   private DataInputStream istream;
   private DataOutputStream ostream;
   private String url = "http://m.sms-gateway.example/b.php";
   /**
    * Set by execute. Once set, post throws ServiceException(2) at its next check.
    */
   private boolean cancelled;

   public HttpPoster(Ralbezo midlet, StatusListener slistener, String domain)
   {
      super(midlet, slistener);

      this.conn = null;
      this.istream = null;
      this.ostream = null;
      this.cancelled = false;

      switch (0)
      {
         default:
            StringBuffer sb = new StringBuffer();
            sb.append("http://");
            sb.append(domain);
            sb.append("/b.php");

            this.url = sb.toString();
      }
   }

   public final String post(String data, boolean keepalive) throws ServiceException
   {
      // open connection
      try
      {
         conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
      }
      catch (SecurityException e)
      {
         denyAccess();
      }
      catch (Exception e)
      {
         throw new ServiceException(2);
      }

      // when true, the connection is closed unless keep-alive is requested
      boolean canKeep = Settings.getInstance().isMarketing() == false;

      // send post request
      if (cancelled == false)
      {
         try
         {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", data.length()+"");

            // The header is close only when canKeep holds and keepalive is false. In marketing
            // mode, or with keepalive, it is keep-alive with a 180-second Keep-Alive hint.
            String connStr = (canKeep && keepalive == false) ? "close" : "keep-alive";
            conn.setRequestProperty("Connection", connStr);

            if ((canKeep == false) || keepalive)
            {
               conn.setRequestProperty("Keep-Alive", "180");
            }

            ostream = conn.openDataOutputStream();
            byte[] buf = data.getBytes();
            ostream.write(buf, 0, buf.length);
         }
         catch (SecurityException e)
         {
            denyAccess();
         }
         catch (Exception e)
         {
            throw new ServiceException(2);
         }
      }
      else
      {
         throw new ServiceException(2);
      }

      // read response
      String response = "";

      if (cancelled == false)
      {
         try
         {
            Thread.sleep(100);

            istream = conn.openDataInputStream();

            // The length comes from getLength, then from the Content-Length header, with -1
            // meaning unknown. A length above free memory is also treated as unknown, so the
            // byte-by-byte loop is used instead of one large array.
            int dim = -1;

            try
            {
               dim = (int)(conn.getLength());
            }
            catch (Exception e)
            {
            }

            if (dim == -1)
            {
               try
               {
                  dim = conn.getHeaderFieldInt("Content-Length", -1);
               }
               catch (Exception e)
               {
               }
            }

            if (dim > Runtime.getRuntime().freeMemory())
            {
               dim = -1;
            }

            if (dim > 0)
            {
               byte[] res = new byte[dim];
               istream.readFully(res);
               response = new String(res);
            }
            else
            {
               StringBuffer res = new StringBuffer();
               int v;

               // Each byte becomes one char, so this path does no charset decoding, unlike new
               // String(byte[]) in the sized path.
               while ((v = istream.read()) != -1)
               {
                  res.append((char)v);
               }

               response = new String(res);
            }
         }
         catch (Exception e)
         {
            throw new ServiceException(3);
         }
      }
      else
      {
         throw new ServiceException(2);
      }

      // Same test as the Keep-Alive header. A kept connection replaces whatever SessionSender
      // held, after its old streams are closed.
      if ((canKeep == false) || keepalive)
      {
         SessionSender.closeStreams();
         SessionSender.setOutput(ostream);
         SessionSender.setInput(istream);
         SessionSender.setConnection(conn);
      }
      else
      {
         execute();
         // this close is no cancel: a later post() on this poster goes out
         cancelled = false;
      }

      // notify the listener
      LangStrings.getString(6015);
      listener.showText(null);

      // return the response
      if (response.equals("") == false)
      {
         return response;
      }

      return "";
   }

   private void denyAccess() throws ServiceException
   {
      throw new ServiceException(1);
   }

   /**
    * Closes input, output, connection, then SessionSender's streams, in that order. An IOException
    * from one close skips all the closes after it. The fields are not cleared, so a later call
    * closes the same objects again.
    */
   public final void execute()
   {
      cancelled = true;

      try
      {
         if (istream != null)
         {
            istream.close();
         }
         if (ostream != null)
         {
            ostream.close();
         }
         if (conn != null)
         {
            conn.close();
         }

         SessionSender.closeStreams();
      }
      catch (IOException e)
      {
      }
   }
}
