/*
 * Runs the Play in-app review flow for the main activity. It creates a review manager, requests a
 * ReviewInfo asynchronously, and launches the review flow only when that request succeeds. The
 * manager and the returned info are stored in the activity's fields. Listeners on the launched
 * flow only log its completion, failure or success. A NullPointerException while launching is
 * logged through the activity's logger, and a BadTokenException during setup is ignored.
 */
package app.scan.ui;

import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import de.zallarex.document.qrcode.scanner.MainActivity;

import com.google.android.play.core.review.ReviewManagerFactory;

public class ReviewRequestRunnable implements Runnable {
    public final MainActivity mainActivity;

    public ReviewRequestRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        try{
            // The manager is stored on the activity first because the nested completion callback
            // reads it back from there to launch the flow.
            mainActivity.reviewManager = ReviewManagerFactory.create(mainActivity);
            Task<ReviewInfo> request = mainActivity.reviewManager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    // A failed request leaves reviewInfo unchanged, and nothing is launched or
                    // logged.
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        mainActivity.reviewInfo = task.getResult();
                        // start the in-app review Flow
                        try{
                            // The activity hosts the review screen. When this task finishes, the
                            // completion listener runs in every case, followed by either the
                            // failure listener or the success listener.
                            Task<Void> flow = mainActivity.reviewManager.launchReviewFlow(mainActivity, mainActivity.reviewInfo);
                            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    Log.d("readPicture","MainActivity_ReviewMessage: review task completed");
                                }
                            });

                            flow.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    Log.d("readPicture","MainActivity_ReviewMessage: review task failed");
                                }
                            });

                            flow.addOnSuccessListener(new OnSuccessListener() {
                                @Override
                                public void onSuccess(Object o) {
                                    Log.d("readPicture","MainActivity_ReviewMessage: review task successs");
                                }
                            });
                        }catch (NullPointerException e) {
                            // The stack trace goes to standard error, while the activity's logger
                            // records a message and the exception.
                            e.printStackTrace();
                            mainActivity.logger.log("readPicture: QrScannerLandingPage: something went wrong with the review");
                            mainActivity.logger.logException(e);
                        }
                    }
                }
            });
        } catch (WindowManager.BadTokenException e) {
        }

    }
}
