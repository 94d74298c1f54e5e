/*
 * Hosts a WebView page and bridges it to Google Fit step data. onCreate configures the WebView and
 * loads the launching intent's URL. onResume either reloads the my-page URL with the stored number
 * as its id, or, when the signin flag is set, skips the reload and calls the page's get_step().
 * signinGoogle launches Google sign-in with step-count scopes and requests the
 * activity-recognition permission; once that is granted, startFitness subscribes to step
 * recording. getFitness reads step history on a background thread and passes today's total to the
 * page through setSteps().
 */
package jp.selvonex.ybc_app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import jp.selvonex.ybc_app.ui.main.AppWebChromeClient
import jp.selvonex.ybc_app.ui.main.AppWebClient

class MyPageActivity : AppCompatActivity() {

    private lateinit var mSignInClient: GoogleSignInClient
    /**
     * Set just before sign-in takes the user away from this screen. onResume consumes it once, so
     * coming back from sign-in re-queries steps instead of reloading the page.
     */
    var signin = false
    /**
     * Client installed by onCreate; onResume installs a fresh AppWebClient instead.
     */
    var mClient = AppWebClient(false)
    companion object {
        // Used as the request code of the activity-recognition permission request, and checked in
        // onRequestPermissionsResult.
        private const val RC_SIGN_IN = 400
        private const val REQUEST_OAUTH_SIGNIN_CODE = 300
    }
    /**
     * Step-count data types attached to the sign-in options in signinGoogle as an extension.
     */
    val fitnessOptions =
        FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE)
            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
            .build()

    override fun onResume() {
        super.onResume()
        val webView: WebView = findViewById(R.id.webView)
        // Returning from sign-in: clear the flag so the next resume reloads normally, and keep the
        // current page, only asking it to fetch steps again.
        if(signin){
            signin = false
            webView.evaluateJavascript("get_step()", null)
        } else {
            // On a first launch onResume runs right after onCreate with signin false, so this
            // branch replaces the page loaded from the intent with the my-page URL.
            webView.clearCache(true)
            webView.settings.apply {
                cacheMode = WebSettings.LOAD_DEFAULT
                javaScriptEnabled = true
                loadWithOverviewMode = true
                setSupportMultipleWindows(true)
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                loadWithOverviewMode = true
                useWideViewPort = true
                setDomStorageEnabled(true)
                displayZoomControls = false
            }
            webView.setWebViewClient(AppWebClient(false))
            val context = webView.context
            val webChromeClient = AppWebChromeClient(context)
            webChromeClient.mWebView = webView
            webView.setWebChromeClient(webChromeClient)
            // The id query value is the "number" entry in the "Save" preferences; when that entry
            // is missing the default is empty, giving a URL ending in "?id=".
            val pref = getSharedPreferences("Save", Context.MODE_PRIVATE)
            val num:String? = pref.getString("number", "")
            val url= getString(R.string.url_mypage)
            webView.loadUrl(Uri.parse("$url?id=$num").toString())
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_page)

        val webView: WebView = findViewById(R.id.webView)
        webView.clearCache(true)
        webView.settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            loadWithOverviewMode = true
            useWideViewPort = true
            setDomStorageEnabled(true)
            displayZoomControls = false
        }
        webView.setWebViewClient(mClient)
        val context = webView.context
        val webChromeClient = AppWebChromeClient(context)
        webChromeClient.mWebView = webView
        webView.setWebChromeClient(webChromeClient)
        // If the launching intent has no data, Kotlin's toString on null yields the string "null",
        // and that is what gets loaded.
        webView.loadUrl(intent.data.toString())
    }

    /**
     * Starts the step subscription only when the first permission in the result was granted and
     * the request code matches the one signinGoogle uses.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            requestCode == RC_SIGN_IN
        ) {
            startFitness()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun noReload(){
        signin=true
    }
    /**
     * The flag is set first because the sign-in screen pauses this activity. Sign-in and the
     * permission request are launched back to back without waiting for each other, so startFitness
     * is reached from the permission callback rather than from the sign-in result.
     */
    fun signinGoogle(){
        noReload()
        mSignInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).addExtension(fitnessOptions).build())
        startActivityForResult(mSignInClient.signInIntent, REQUEST_OAUTH_SIGNIN_CODE)
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), RC_SIGN_IN)
    }

    fun onBackClick(view: View) {
        finish()
    }

    /**
     * Returns true when the package manager can resolve the given package name;
     * NameNotFoundException maps to false.
     */
    fun appInstalledOrNot(app_name :String) :Boolean {
        val pm = getPackageManager()
        return try {
            pm.getPackageInfo(app_name, PackageManager.GET_ACTIVITIES);
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Takes the account already granted step-count read access and subscribes it to cumulative
     * step recording. Only after the subscription succeeds is the page asked to run get_step().
     */
    fun startFitness(){
        val sc = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .build()
        val account = GoogleSignIn.getAccountForExtension(this, sc)
        Fitness.getRecordingClient(this, account!!)
            .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
            .addOnSuccessListener {
                Log.i("getFitness", "Successfully subscribed!")
                val webView: WebView = findViewById(R.id.webView)
                webView.evaluateJavascript("get_step()",null)
            }
            .addOnFailureListener { Log.i("getFitness", "There was a problem subscribing." + it.toString()) }

    }
    /**
     * from and to are comma-separated year, month, day, hour, minute and second values in device
     * local time. Anything other than six parts returns silently, and a non-numeric part throws
     * NumberFormatException.
     */
    fun getFitness(from: String, to: String){
        val sc = FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .build()
        val account = GoogleSignIn.getAccountForExtension(this, sc)
        val arrayListDate = from.split(",")
        val arrayListNowdate = to.split(",")
        if(arrayListDate.size!=6 || arrayListNowdate.size!=6){
            return
        }
        // The input month is 1-based and Calendar's is 0-based, so month 3 becomes index 2. set()
        // leaves the current millisecond field untouched, so each bound can carry up to 999 ms of
        // the moment it was built.
        val selectedcal = Calendar.getInstance()
        selectedcal.set(arrayListDate[0].toInt(), (arrayListDate[1].toInt()-1), arrayListDate[2].toInt(), arrayListDate[3].toInt(), arrayListDate[4].toInt(), arrayListDate[5].toInt())
        val pastTime = selectedcal.timeInMillis
        var nowcal = Calendar.getInstance()
        nowcal.set(arrayListNowdate[0].toInt(), (arrayListNowdate[1].toInt()-1), arrayListNowdate[2].toInt(), arrayListNowdate[3].toInt(), arrayListNowdate[4].toInt(), arrayListNowdate[5].toInt())
        val nowTime = nowcal.timeInMillis
        Log.d("getFitness", pastTime.toString())
        Log.d("getFitness", nowTime.toString())
        val now = Date()
        Log.d("getFitness", now.toString())

        // Sums step deltas into one-day buckets between the two bounds.
        val readRequest: DataReadRequest = DataReadRequest.Builder()
            .aggregate(DataType.AGGREGATE_STEP_COUNT_DELTA)
            .setTimeRange(pastTime, nowTime, TimeUnit.MILLISECONDS)
            .bucketByTime(1, TimeUnit.DAYS)
            .build()

        // Tasks.await blocks, so the history reads run off the main thread
        Thread {
            DataReadRequest.Builder()
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(pastTime, nowTime, TimeUnit.MILLISECONDS)
                .read(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .build()
            val activity = this
            // Without an executor, the success listener runs later on the main thread, after this
            // worker has moved on. It only logs each data point, first flattened across all
            // buckets and then again for each day's step count.
            Fitness.getHistoryClient(activity, account)
                .readData(readRequest)
                .addOnSuccessListener { response ->
                    Log.d("addOnSuccessListener", response.toString())
                    val bucketList = response.buckets
                    val dataSetList: MutableList<DataSet> = ArrayList()

                    for (bucket in bucketList) {
                        dataSetList.addAll(bucket.dataSets)
                    }

                    for (index in dataSetList.indices) {
                        for(dp in dataSetList.get(index).dataPoints){
                            val dpStartTime = dp.getStartTime(TimeUnit.MILLISECONDS)
                            val dpEndTime = dp.getEndTime(TimeUnit.MILLISECONDS)
                            Log.d("addOnSuccessListener", dp.getTimestamp(TimeUnit.DAYS).toString())
                            Log.d("addOnSuccessListener", dpStartTime.toString())
                            Log.d("addOnSuccessListener", dpEndTime.toString())
                            for (field in dp.dataType.fields) {
                                Log.d("addOnSuccessListener", field.name + " : v " + dp.getValue(field ))
                            }
                        }
                    }
                    val dataSet = response.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA)
                    val data = dataSet.dataPoints
                    for (index in data.indices) {
                        val dpStartTime = data[index].getStartTime(TimeUnit.MILLISECONDS)
                        val dpEndTime = data[index].getEndTime(TimeUnit.MILLISECONDS)
                        val dpDays = data[index].getTimestamp(TimeUnit.DAYS)
                        val dpTmp = data[index].getValue(Field.FIELD_STEPS)
                        dpTmp.asInt()
                        Log.d("addOnSuccessListener", dpDays.toString())
                        Log.d("addOnSuccessListener", dpStartTime.toString())
                        Log.d("addOnSuccessListener", dpEndTime.toString())
                        Log.d("addOnSuccessListener", dpTmp.toString())
                    }
                    runOnUiThread {
                    }
                }

            // Today's step total is handed to the page
            val dailyTotalResponse: Task<DataSet> = Fitness.getHistoryClient(activity, account).readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
            Log.d("response", dailyTotalResponse.toString())
            // Blocks this worker thread until today's total arrives. An ExecutionException ends
            // the thread without touching the page.
            val dailyTotal: DataSet = try { Tasks.await(dailyTotalResponse) } catch (e: ExecutionException) { return@Thread }
            val dailyPoints = dailyTotal.dataPoints
            // Stays "0" when today has no data point; otherwise it takes the steps field of the
            // first point.
            var total = "0"
            if (dailyPoints.isEmpty()){

            }else{
                total = dailyTotal.dataPoints.get(0).getValue(Field.FIELD_STEPS).toString()
            }

            // WebView calls must run on the UI thread. The total is inserted as a bare numeric
            // literal, for example setSteps(4821).
            runOnUiThread {
                val webView: WebView = findViewById(R.id.webView)
                webView.evaluateJavascript("setSteps($total)",null)
            }
        }.start()

    }

}
