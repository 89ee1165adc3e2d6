/*
 * Sends one request per run and reports the outcome to a StatusListener. start stores the request
 * and hands this Runnable to BaseView.scheduler. run then makes up to three attempts over the
 * transport chosen by mode: HTTP to the request's host with an optional fixed-gateway fallback, a
 * DatagramClient, or a ServerConnection. The last two escalate to HTTP on error code 2. One Timer
 * bounds each attempt, so each transport call is followed by cancelTimer. The connection and
 * streams are static and shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.AlertType;

import ralbezo.Ralbezo;

public final class SessionSender implements Runnable {
  /**
   * When true, run reloads mode from Settings. The three mode setters clear this flag so a forced
   * mode holds, and run sets it back once it reports a result.
   */
  private boolean retryEnabled = true;
  private int mode = 0;
  /**
   * Permits the code-2 escalation from the datagram or server transport to HTTP.
   */
  private boolean retryAllowed = true;
  private boolean fallbackAllowed = false;
  private Ralbezo app;
  private Request request;
  private StatusListener listener;
  private String body;
  private String host;
  private String action;
  private boolean keepAlive;
  private boolean altFlag = false;
  /**
   * Because this is static, the connection and streams set here are shared by every SessionSender,
   * and closeStreams releases them.
   */
  private static Connection connection;
  private static DataInputStream input;
  private static DataOutputStream output;
  /**
   * Static, so it holds the Action of the latest timeout scheduled with a request by any instance.
   * cancel executes it.
   */
  private static Action currentTask;
  private Timer timer;
  private boolean cancelled = false;
  private ResponseParser response;

  public SessionSender(Ralbezo app) {
    new Object();
    this.app = app;
  }

  /**
   * Synchronized on this and on the listener, so field setup cannot interleave with another start.
   * If building the body or host throws ServiceException, the listener gets status 16 at once with
   * a null action, and no run is scheduled.
   */
  public final synchronized void start(Request request, StatusListener listener, boolean keepAlive, boolean fallbackAllowed, boolean altFlag) {
    try {
      this.listener = listener;
      synchronized (this.listener) {
        this.response = new ResponseParser();
        this.cancelled = false;
        this.request = request;
        this.keepAlive = keepAlive;
        this.fallbackAllowed = fallbackAllowed;
        this.action = request.action;
        this.altFlag = altFlag;

        try {
          this.body = this.request.getRequestBody();
          this.host = this.request.getHost();
          BaseView.scheduler.startThread(this);
        } catch (ServiceException e) {
          this.response.setStatus(16);
          this.listener.showResult(this.response, null);
        }

      }
    } catch (Throwable e) {
      ;
    }
  }

  public final void run() {
    // A snapshot of the app counter. The result is shown only if the listener's count still equals
    // it, so a newer run that set its own count silences this one.
    int counter = Ralbezo.getCounter();
    if (this.listener != null) {
      this.listener.setCount(counter);
    }

    try {
      if (this.retryEnabled) {
        this.mode = Settings.getInstance().getReportMode();
      }

      int attempt = 0;
      boolean retryable = this.request.retryable;
      boolean success = false;
      boolean done = false;
      boolean retryCodeSeen = false;
      Settings.getInstance();
      boolean unregistered;
      String query;
      // The true form of wrapText is used only for a logged-out user, without keep-alive, in mode
      // 1.
      if ((unregistered = !Settings.isLoggedIn()) && !this.keepAlive && this.mode == 1) {
        query = RequestFactory.wrapText(this.body, true);
      } else {
        query = RequestFactory.wrapText(this.body, false);
      }

      query = query + "&ee=1";

      // Example, in mode 0 without fallback: a retryable request that fails with code 2 each time
      // runs attempts 1, 2 and 3. Progress text appears before attempts 2 and 3, and status 10 is
      // reported once attempt reaches 3.
      while (attempt < 3 && !success && !done) {
        if (attempt > 0) {
          String progress = LangStrings.getString(6027) + attempt + LangStrings.getString(6028) + 3 + LangStrings.getString(6029);
          this.listener.showText(progress);
        }

        ++attempt;
        if (!retryable) {
          done = true;
        }

        String reply;
        try {
          if (this.mode == 0) {
            try {
              reply = this.sendPrimary(query, counter);
              this.cancelTimer();
              success = true;
            } catch (ServiceException primaryError) {
              // The primary's timer must be cancelled first. scheduleTimeout skips while a timer
              // exists, so otherwise the fallback would run under the primary's remaining
              // deadline.
              this.cancelTimer();
              if (!this.fallbackAllowed || this.cancelled) {
                throw primaryError;
              }

              reply = this.sendFallback(query, counter);
              this.cancelTimer();
              success = true;
            }
          } else if (this.mode == 3) {
            try {
              DatagramClient client = new DatagramClient(this.app, this.listener);
              this.scheduleTimeout(client, true, counter);
              reply = client.request(query);
              this.cancelTimer();
              success = true;
            } catch (ServiceException datagramError) {
              this.cancelTimer();
              // Only code 2, with retry allowed and no cancel, escalates to HTTP. Other failures
              // are rethrown wrapped and reach the ServiceException handler below.
              if (datagramError.getCode() != 2 || !this.retryAllowed || this.cancelled) {
                throw new ServiceException(datagramError);
              }

              this.listener.showText(LangStrings.getString(6056));

              try {
                reply = this.sendPrimary(query, counter);
                success = true;
              } catch (ServiceException primaryError) {
                this.cancelTimer();
                if (!this.fallbackAllowed || this.cancelled) {
                  throw primaryError;
                }

                reply = this.sendFallback(query, counter);
                success = true;
              }
            }
          } else {
            try {
              ServerConnection server = new ServerConnection(this.app, this.listener, this.host, this.altFlag);
              this.scheduleTimeout(server, true, counter);
              reply = server.sendRequest(query, this.keepAlive);
              this.cancelTimer();
              success = true;
            } catch (ServiceException serverError) {
              this.cancelTimer();
              if (serverError.getCode() != 2 || !this.retryAllowed || this.cancelled) {
                throw new ServiceException(serverError);
              }

              this.listener.showText(LangStrings.getString(6056));

              try {
                reply = this.sendPrimary(query, counter);
                success = true;
              } catch (ServiceException primaryError) {
                this.cancelTimer();
                if (!this.fallbackAllowed || this.cancelled) {
                  throw primaryError;
                }

                reply = this.sendFallback(query, counter);
                success = true;
              }
            }
          }

          // "r=100" in the reply allows one more attempt before giving up
          boolean retryRequested = reply != null && reply.indexOf("r=100") != -1;
          // Trace: on attempt 2 the first r=100 clears done and continues, finally sees neither
          // success nor attempt 3, and attempt 3 runs. A second r=100 sets attempt to 3, so
          // finally reports the response unparsed. A first r=100 on attempt 3 is reported at once.
          if (retryRequested) {
            success = false;
            if (!retryCodeSeen) {
              retryCodeSeen = true;
              done = false;
              this.cancelTimer();
              continue;
            }

            attempt = 3;
          } else {
            this.response.parse(reply);
          }
        } catch (ServiceException e) {
          int code = e.getCode();
          // Code 1 ends the loop with status 12. Codes 2 and 3 set statuses 10 and 11 but allow
          // another attempt. Other codes keep the previous status.
          switch (code) {
            case 1:
              done = true;
              this.response.setStatus(12);
              break;
            case 2:
              this.response.setStatus(10);
              break;
            case 3:
              this.response.setStatus(11);
          }
          success = false;
        } catch (Exception e) {
          success = false;
        } finally {
          this.cancelTimer();
          // A cancelled run clears the flag and returns without reporting.
          if (!this.cancelled) {
            if (done || success || attempt == 3) {
              Ralbezo.incrementCounter();
              // reset before the listener, which may pick the transport of its next request
              this.retryAllowed = true;
              this.retryEnabled = true;
              if (counter == this.listener.getCount()) {
                this.listener.showResult(this.response, this.action);
              }
            }
          } else {
            this.cancelled = false;
            return;
          }

        }
      }

      return;
    } catch (Exception e) {
      // Errors outside the per-attempt handlers, such as from listener.showText, end in an error
      // alert naming the exception class.
      this.app.showSimpleAlert(LangStrings.getString(26), "[Run] " + e.getClass().getName(), AlertType.ERROR);
    }
  }

  private String sendFallback(String query, int counter) throws ServiceException {
    HttpPoster poster = new HttpPoster(this.app, this.listener, "mobile.gateway.example");
    this.scheduleTimeout(poster, true, counter);
    return poster.post(query, this.keepAlive);
  }

  private String sendPrimary(String query, int counter) throws ServiceException {
    HttpPoster poster = new HttpPoster(this.app, this.listener, this.host);
    this.scheduleTimeout(poster, true, counter);
    return poster.post(query, this.keepAlive);
  }

  /**
   * Forces mode 1, which takes the ServerConnection branch.
   */
  public final void useSmsMode() {
    this.retryAllowed = false;
    this.retryEnabled = false;
    this.mode = 1;
  }

  public final void useDefaultMode() {
    this.retryAllowed = false;
    this.retryEnabled = false;
    this.mode = 0;
  }

  public final void useAltMode() {
    this.retryAllowed = false;
    this.retryEnabled = false;
    this.mode = 3;
  }

  public static void setConnection(Connection value) {
    connection = value;
  }

  public static void setInput(DataInputStream value) {
    input = value;
  }

  public static void setOutput(DataOutputStream value) {
    output = value;
  }

  public static Connection getConnection() {
    return connection;
  }

  public static DataInputStream getInput() {
    return input;
  }

  public static DataOutputStream getOutput() {
    return output;
  }

  /**
   * Closes output, input, then connection, ignoring close errors, and nulls each, so a repeat call
   * does nothing.
   */
  public static void closeStreams() {
    if (output != null) {
      try {
        output.close();
      } catch (Exception e) {
        ;
      }

      output = null;
    }

    if (input != null) {
      try {
        input.close();
      } catch (Exception e) {
        ;
      }

      input = null;
    }

    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e) {
        ;
      }

      connection = null;
    }

  }

  public final void cancelTimer() {
    if (this.timer != null) {
      this.timer.cancel();
      this.timer = null;
    }
  }

  /**
   * The timeout fires a DelayedTask after request.timeoutMs, or after 75000 ms with no request.
   * Only the first case records task as currentTask.
   */
  private void scheduleTimeout(Action task, boolean flag, int counter) {
    if (this.timer == null) {
      this.timer = new Timer();
      if (this.request != null) {
        currentTask = task;
        this.timer.schedule(new DelayedTask(this, task, true, counter), this.request.timeoutMs);
      } else {
        this.timer.schedule(new DelayedTask(this, task, true, counter), 75000L);
      }

    }
  }

  /**
   * Advancing the counter and executing the last registered Action aborts the in-flight attempt,
   * and its finally block then returns without reporting.
   */
  public final void cancel() {
    this.cancelled = true;
    Ralbezo.incrementCounter();
    this.cancelTimer();
    if (currentTask != null) {
      currentTask.execute();
    }

  }

  static ResponseParser getResponse(SessionSender sender) {
    return sender.response;
  }

  /**
   * Sets cancelled whatever flag holds, so the running loop returns from its finally block without
   * reporting.
   */
  static boolean setCancelled(SessionSender sender, boolean flag) {
    sender.cancelled = true;
    return true;
  }

  static String getActionOf(SessionSender sender) {
    return sender.action;
  }

  static StatusListener getListenerOf(SessionSender sender) {
    return sender.listener;
  }
}
