package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Spacer;

import ralbezo.Ralbezo;

/**
 * Runs a request, switching to another send mode
 * when it fails
 */
public final class FlowController extends BaseView implements
		StatusListener {

	private SessionSender runner;
	private Request job;

	public boolean singleStep;
	public boolean multiStep;

	public boolean pending;
	public boolean finished;
	public boolean showResults;

	private int step;
	private int state;
	private Vector visited;
	private BaseScreen parentController;

	private boolean reentrant;

	/**
	 * A new controller starts at state -1, which computeNextState reads as "nothing tried yet";
	 * results are shown unless a status 12 clears showResults.
	 */
	public FlowController(Ralbezo platform) {
		super(platform);
		this.runner = Ralbezo.getSessionManager();
		this.step = 0;
		this.showResults = true;
		this.state = -1;
		this.reentrant = false;
	}

	/**
	 * Starts the request with the first send mode.
	 */
	public void start(BaseScreen parent, boolean reenter) {
		this.parentController = parent;
		this.reentrant = reenter;

		this.job = RequestFactory.newDefaultRequest();
		this.pending = false;

		// -1 means no send mode is left to try, so the request is not started at all; -100 takes
		// the separate startAt path instead of a numbered mode.
		final int nextState = computeNextState();

		if (nextState != -1) {
			if (nextState == -100) {
				// Passing -100 here stores it as the state, which makes showResult take its
				// two-step branch for every later result.
				this.startAt(parent,reenter,nextState);
			} else {
				this.state = nextState;
				this.runStateAction();
				final String msg = LangStrings.getString(1163);
				this.platform.showDialog(null, msg, reenter, parent, null, true);
				// The last argument is false here and true in startAt; that flag is the only
				// difference between the two kinds of start.
				this.runner.start(this.job, this, false, false, false);
			}
		}
	}

	/**
	 * Start flow at a particular step
	 */
	private void startAt(BaseScreen parent, boolean reenter, int startAt) {
		this.state = startAt;
		this.runner.useDefaultMode();

		final String msg = LangStrings.getString(1163);
		this.platform.showDialog(null, msg, reenter, parent, null, true);
		this.runner.start(this.job, this, false, false, true);
	}

	/*
	 * Results of a request are delivered here
	 */
	public void showResult(ResponseParser res, String action) {
		final StatusForm2 container = (StatusForm2) this.listener;

		boolean showError = false;
		boolean launchSend = false;

		// State -100 is the two-step flow: step 0 is the first attempt with the default mode, step
		// 1 the retry in SMS mode.
		if (this.state == -100) {
			switch (res.getStatus()) {
				case 10:
					LangStrings.getString(1151);
					// Only the first attempt may fall through to the SMS retry; a second failure
					// with this status ends the flow as an error.
					if (this.step == 0) {
						launchSend = true;
					} else {
						showError = true;						
					}
				break;


				case 11:
					LangStrings.getString(1152);
					if (this.step == 0) {
						launchSend = true;
					} else {
						showError = true;						
					}
				break;


				case 12:
					// Status 12 hides the results unless it came from the SMS retry, and never
					// launches a retry.
					if (this.step != 1) {
						this.showResults = false;
					}
					showError = true;
					container.appendItem(null, LangStrings.getString(1148));
				break;


				case 21:
					String message = LangStrings.getString(1166);
					if (this.step == 0) {
						// When index is 1 the save is committed before the retry starts, and
						// pending makes the error path below commit again if the retry fails.
						if (this.index == 1) {
							commitSave();
						}
						launchSend = true;
						this.pending = true;
						message = LangStrings.getString(1164);
					} else if (this.step == 1) {
						try {
							// After the SMS retry, report mode 1 is remembered; any failure to
							// store it is dropped so the flow still ends.
							Settings.getInstance().setReportMode(1);
						} catch (Exception ex) {
							// ignore
						}
						showError = true;
					}
					container.appendItem(null, message);
				break;

				default:
					if (this.step == 0) {
						launchSend = true;
					} else {
						showError = true;						
					}
				break;
			}

			if (launchSend) {
				// step becomes 1 before the restart so the result of the retry is judged as the
				// second attempt.
				this.step = 1;
				container.append(new Spacer(Utils.getScreenWidth(), Utils.spacerHeight));
				this.runner.useSmsMode();
				this.runner.start(this.job, this, false, false, false);
			}

			// Index 1 reports the failure through the handler with code 0; other indexes move
			// forward instead.
			if (showError && this.index == 1) {
				if (this.pending) {
					commitSave();
				}

				try {
					this.handler.onResult(this, 0);
				} catch (ServiceException e) {
					platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(296), AlertType.ERROR);
				}
			} else if (showError) {
				goForward();
			}
			
		}else {

			switch (res.getStatus()) {
				case 12:
					if (this.step != 1) {
						this.showResults = false;
					}
					container.appendItem(null, LangStrings.getString(1148));
					if (this.index == 1) {
						goBack();
						return;
					}
					goForward();
					return;


				// With index 1 this status saves the state that worked and reports back; otherwise
				// the handler gets code 1 and no save happens.
				case 21:
					if (this.index == 1) {
						saveAndExit();
						break;
					}
					try {
						this.handler.onResult(this, 1);
						break;
					} catch (ServiceException e) {
						platform.showSimpleAlert(LangStrings.getString(26), LangStrings.getString(296), AlertType.ERROR);
						return;
					}

				default:
					// Any other status moves on to the next untried mode; only when none is left
					// does the flow report back.
					final int nextState = computeNextState();
					if (nextState != -1 && nextState != -100) {
						this.state = nextState;
						this.runStateAction();
						this.runner.start(this.job, this, false, false, false);
						return;
					}
					if (nextState == -100) {
						this.startAt(this.parentController, this.reentrant, nextState);
						return;
					}
					this.pending = false;
					if (this.index == 1) {
						goBack();
						return;
					}
					goForward();
				break;
			}

		}
	}

	/**
	 * Reports code 0 to the handler; if it throws, the handler is resumed instead so the user is
	 * not left on the dialog.
	 */
	private void goBack() {
		try {
			handler.onResult(this, 0);
		} catch (ServiceException e) {
			handler.onResume();
		}
	}

	/**
	 * Same as goBack but with code 1.
	 */
	private void goForward() {
		try {
			handler.onResult(this, 1);
		} catch (ServiceException e) {
			handler.onResume();
		}
	}

	/**
	 * Errors while storing the code are dropped so a failed save never stops the flow.
	 */
	private static void commitSave() {
		try {
			Settings.getInstance().setErrorCode(1);
		} catch (ServiceException e) {
			// ignore
		}
	}

	public void showText(String text) {
		// nothing here
	}

	public boolean isReady() {
		if (this.index == 0 || this.index == 1) {
			return true;
		} 

		return false;
	}

	/**
	 * Returns the next send mode for the current state, -100 for the two-step flow, or -1 when
	 * nothing is left. For index 1 the order is fixed by the step flags: single step gives 1, 3,
	 * 0; multi step gives -100 once; otherwise 3, then -100.
	 */
	private int computeNextState() {

		if (this.index == 1) {

			if (this.singleStep) {
				int value = -1;
				switch (this.state) {
					case -1:
						value = 1;
					break;


					case 1:
						value = 3;
					break;


					case 3:
						value = 0;
					break;


					default:
						value = -1;
					break;
				}

				return value;
			} else if (this.multiStep) {
				int ret = -1;
				switch (this.state) {
					case -1:
						ret = -100;
					break;


					default:
						ret = -1;
					break;
				}

				return ret;
			} else {
				int result = -1;
				switch (this.state) {
					case -1:
						result = 3;
					break;


					case 3:
						result = -100;
					break;


					default:
						result = -1;
					break;
				}

				return result;
			}
		} else {
			int result = -1;

			switch (this.state) {
				case -1:
					// For other indexes the first mode is the stored report mode, and the rest are
					// tried in the order 3, 1, 0, skipping any already in visited. With a stored
					// mode of 1 the sequence is 1, 3, 0, then -1.
					this.visited = new Vector(3);
					result = Settings.getInstance().getReportMode();
					this.visited.addElement(new Integer(result));
					return result;


				default:
					if (!this.visited.contains(new Integer(3))) {
						result = 3;
						this.visited.addElement(new Integer(result));
					} else if (!this.visited.contains(new Integer(1))) {
						result = 1;
						this.visited.addElement(new Integer(result));
					} else if (!this.visited.contains(new Integer(0))) {
						result = 0;
						this.visited.addElement(new Integer(result));
					} else {
						// Setting state to -1 here means a later call starts over from the stored
						// report mode.
						result = -1;
						state = result;
					}
					return result;
			}
		}
	}

	/**
	 * Switches the session manager to the transport that matches the current state; -1 and unknown
	 * values leave it unchanged.
	 */
	private void runStateAction() {
		switch (this.state) {
			case -1:
			break;


			case 1:
				this.runner.useSmsMode();
			break;


			case 3:
				this.runner.useAltMode();
			break;


			case 0:
				this.runner.useDefaultMode();
			break;


			default:
			break;
		}
	}

	private void saveAndExit() {
		if (this.index == 1) {
			commitSave();
		}

		this.pending = true;

		// set reporting settings
		try {
			// The state that just worked is stored as the report mode, so the next run starts with
			// it.
			Settings.getInstance().setReportMode(this.state);
			if (this.singleStep) {
				Settings.getInstance().setPaid(true);
				Settings.getInstance().setDirty(true);
			}
		} catch (Exception e) {
			// ignore
		}

		goBack();
	}

	public int getState() {
		if (this.state == -1) {
			return -1;
		} else {
			return this.state;
		}
	}

	public int getCount() {
		return this.version;
	}

	public void setCount(int count) {
		this.version = count;
	}
}
