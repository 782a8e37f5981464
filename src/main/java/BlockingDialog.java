/*
 * Shows a prompt on PayScreen and returns the user's choice to a PaymentTask: run fills the screen
 * and registers this listener, then commandAction records whether OK was chosen and wakes a thread
 * waiting on the task.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class BlockingDialog implements Runnable, CommandListener {
	private PaymentTask lock; // Lock on this
	private String title;
	private boolean blocking;

	public BlockingDialog(PaymentTask lock, String title,
			boolean blocking) {
		this.lock = lock;
		this.title = title;
		this.blocking = blocking;
	}

	public final void run() {
		// Show acknowledgement dialog
		PayScreen.listener = this;
		PayScreen.backgroundImage = PaymentTask.icon;
		PayScreen.message = title;
		PayScreen.contentText = "\u63d0\u793a"; // Translates to "tishi",
												// meaning "hints/reminders"
		PayScreen.okShown = true;
		// The Cancel command appears only when the dialog is blocking.
		PayScreen.cancelShown = blocking;
		GameState.changeState(12);
	}

	public final void commandAction(Command command, Displayable displayable) {
		synchronized (lock) {
			// These fields are written while holding the task's monitor, so the notified thread
			// sees them once it reacquires that monitor.
			lock.confirmed = command.getCommandType() == Command.OK;
			lock.done = true;
			lock.notify();
		}
	}
}
