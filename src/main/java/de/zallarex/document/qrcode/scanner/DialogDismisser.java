package de.zallarex.document.qrcode.scanner;

/**
 * May run after the ad listener already dismissed the dialog, or after the activity is gone. Any
 * exception is swallowed.
 */
public class DialogDismisser implements Runnable {
    public final DialogDismissTimer timer;

    public DialogDismisser(DialogDismissTimer timerArg) {
        timer = timerArg;
    }

    @Override
    public void run() {
        try {
            if (timer.loadTask.mainActivity.progressDialog != null)
                timer.loadTask.mainActivity.progressDialog.dismiss();
        } catch (Exception e) {
            // Catch exception:  Fail to dismiss Dialog (IllegalArgumentException - View not attached to window manager)
        }
    }
}
