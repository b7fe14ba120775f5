/*
 * Runs the in-app review flow in two asynchronous steps. requestReview asks a ReviewManager for a
 * ReviewInfo, and the callback built by handleReviewFlow launches the review on the same activity
 * with that ReviewInfo. Failures at either step are logged and sent through Obsalio.sendEvent as
 * an inAppReview event.
 */
package com.obsalio.nmfcm

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.obsalio.Obsalio
import com.obsalio.ObsalioLogEvent
import com.obsalio.ObsalioLogger

internal abstract class ReviewFlow {
    companion object {
        @JvmStatic
        fun requestReview(activity: Activity, logger: ObsalioLogger) {
            val reviewManager = ReviewManagerFactory.create(activity)
            // The complete listener also runs when the request fails, so a failed request is
            // logged both by the failure listener and by handleReviewFlow's else branch.
            reviewManager.requestReviewFlow().addOnCompleteListener {
                handleReviewFlow(
                    activity,
                    reviewManager,
                    logger
                )(it)
            }.addOnFailureListener { exception ->
                val message = "Review request was failed. Reason :: ${exception.message}"
                logger.e(message)
                Obsalio.sendEvent(ObsalioLogEvent("inAppReview", message))
            }
        }

        /**
         * Builds the completion callback so that the activity and manager from the request are the
         * ones used to launch.
         */
        private fun handleReviewFlow(
            activity: Activity,
            reviewManager: ReviewManager,
            logger: ObsalioLogger
        ): (Task<ReviewInfo>) -> Unit {
            return {
                // Launching is skipped when the request failed or the activity is already
                // finishing.
                if (it.isSuccessful && !activity.isFinishing) {
                    val reviewInfo = it.result
                    val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
                    // This complete listener logs the launch message whether the flow succeeded or
                    // failed.
                    flow.addOnCompleteListener {
                        logger.i("In App review flow was launched.")
                    }.addOnFailureListener { exception ->
                        val message = "In App Review failed. Reason :: ${exception.message}"
                        logger.e(message)
                        Obsalio.sendEvent(ObsalioLogEvent("inAppReview", message))
                    }.addOnSuccessListener {
                        logger.i("In App review was successfully requested.")
                    }
                } else {
                    logger.e("In App Review request was failed.")
                }
            }
        }
    }
}
