package app.scan.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import de.zallarex.document.qrcode.scanner.QrScannerLandingPageActivity;

public class ReviewCompleteListener implements OnCompleteListener<ReviewInfo>
{

    /*
     * activity refers to the QrScannerLandingPageActivity instance.
     * activity is used within onComplete(...) to extend inherited method functionality.
     */
    public final QrScannerLandingPageActivity activity;

    public ReviewCompleteListener(QrScannerLandingPageActivity qrScannerLandingPageActivity)
    {
        this.activity=qrScannerLandingPageActivity;
    }

    /**
     * If creating reviewInfo suceeds, the review flow is started by reviewManager with the activity and reviewInfo.
     * A NullPointerException while starting it is logged.
     */
    @Override
    public void onComplete(Task<ReviewInfo> task) {
        // On failure nothing happens, and the review flow is not started.
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            activity.reviewInfo = task.getResult();
            try {
                // The completion of the launched flow is ignored; only a NullPointerException
                // while starting it is caught and logged through both logger methods.
                activity.reviewManager.launchReviewFlow(activity, activity.reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task2) {}
                });} catch (NullPointerException e) {
                e.printStackTrace();
                activity.logger.log("readPicture: QrScannerLandingPage: something went wrong with the review");
                activity.logger.logException(e);
            }
        }

    }
}
