/*
 * An IntentService whose worker-thread handler only logs that it started, once per delivered
 * intent.
 */
package jp.selvonex.ybc_app

import android.app.IntentService
import android.content.Intent
import android.util.Log

class FitnessServisce : IntentService("FitnessServisce"){
    private val TAG = "ServiceExample"

    override fun onHandleIntent(intent: Intent?) {
        Log.i(TAG, "Intent Service started")
    }

}
