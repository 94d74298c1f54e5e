/*
 * Runs the launch screen: it records the app version, gets a device number from the start API if
 * none is saved, and then either shows a retry dialog or forwards to MainActivity. onCreate resets
 * pushUrl, reads the WebView user agent into a field and starts MyAsyncTask. Its doInBackground
 * makes the network call off the main thread and uses runOnUiThread for any UI. State passes
 * through the "Save" SharedPreferences: "number" decides the branch, "tutorial" is written by
 * TutorialActivity, and "pushUrl" is overwritten when a screen extra arrives.
 */
package jp.selvonex.ybc_app

import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import jp.selvonex.ybc_app.databinding.ActivitySplashBinding
import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    /**
     * Set when the tutorial preference holds any value; TutorialActivity stores "done" there.
     */
    var numFlg = false
    /**
     * Default WebView user agent, filled in onCreate before the task starts and read as the header
     * value in doInBackground.
     */
    var userAgent = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val sp = this.getSharedPreferences("Save", MODE_PRIVATE)
        val tutorial = sp.getString("tutorial", "")
        // Reset on every launch so MainActivity sees "top" unless a screen extra replaces it
        // later.
        sp.edit().putString("pushUrl", "top").apply()
        if (tutorial != "") {
            numFlg = true
        }
        // This WebView is built only to read the platform's default user agent string.
        val wv = WebView(this)
        val settings = wv.settings
        val userAgent = settings.userAgentString

        this.userAgent = userAgent
        MyAsyncTask().execute()

    }

    inner class MyAsyncTask : AsyncTask<Void, Int, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {

            // 通信ルーチン処理

            //sharedPreferencesを取得
            val sp = this@SplashActivity.getSharedPreferences("Save", MODE_PRIVATE)

            val versionName = packageManager.getPackageInfo(packageName, 0).versionName

            //バージョン番号を保存
            val editor = sp.edit()
            // The decoded version name is saved on every launch, whether or not the request later
            // succeeds.
            editor.putString("version", URLDecoder.decode(versionName.toString(), "UTF-8"))
            editor.apply()

            // 番号が保存済みの場合は接続先を空にする
            var number = sp.getString("number", "")
            // With a saved number the URL stays empty, so URL("") throws MalformedURLException, an
            // IOException caught below, and the saved number still leads to MainActivity.
            var url = ""
            if (number == "") {
                url = "https://www.company-app.example/view/api/start.php"
                number = ""
            }

            val model = Build.MODEL
            val version = Build.VERSION.RELEASE

            // Dots become underscores, e.g. release "13.1.2" splits to [13, 1, 2] and joins as
            // "13_1_2".
            val v = version.split(".")
            var android_os_version = ""
            for (item in v) {
                if (android_os_version != "") {
                    android_os_version += "_"
                }
                android_os_version += item
            }

            val headers = mutableMapOf("User-Agent" to "$model Android OS $android_os_version")

            val postData = "?number=$number&ver=$versionName&model=${model}"
            val resultBuffer = StringBuffer("")

            var httpConn: HttpURLConnection? = null
            var reader: BufferedReader? = null
            var stream: InputStream? = null

            try {
                val urls = URL(url)
                httpConn = urls.openConnection() as HttpURLConnection
                // A timeout of 0 means no limit, so connect and read wait until the server answers
                // or the connection fails.
                httpConn.connectTimeout = 0
                httpConn.readTimeout = 0
                httpConn.requestMethod = "POST"
                httpConn.useCaches = false
                httpConn.doOutput = true
                httpConn.doInput = true

                // Only the keys of the map are used here; each key is sent with the userAgent
                // field as its value.
                for (key in headers.keys) {
                    httpConn.setRequestProperty(key, userAgent)
                }

                // The query-style string is written as the POST body, and closing the PrintStream
                // flushes it before the response code is read.
                val ops = httpConn.outputStream
                val pp = PrintStream(ops, true, "UTF-8")
                pp.print(postData)
                pp.close()
                // On a non-200 status the buffer stays empty, so JSONObject("") below throws
                // JSONException and no number is stored.
                if (httpConn.responseCode != HttpURLConnection.HTTP_OK) {
                } else {
                    stream = httpConn.inputStream
                    reader = BufferedReader(InputStreamReader(stream, "UTF-8"))
                    var line = reader.readLine()
                    while (line != null) {
                        resultBuffer.append(line)
                        line = reader.readLine()
                    }
                }

                Log.d("test", resultBuffer.toString())

                var obj = JSONObject(resultBuffer.toString())

                // obj["number"] throws JSONException if the key is missing; otherwise the
                // URL-decoded value becomes the device number.
                editor.putString("number", URLDecoder.decode(obj["number"].toString(), "UTF-8")).apply()

            } catch (e: IOException) {
                e.message?.let { Log.d("HTTP", it) }
            } catch (e: JSONException) {
                e.message?.let { Log.d("HTTP", it) }
            } finally {
                // Reader and stream are closed separately, each guarded so a failing close does
                // not skip the disconnect.
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: IOException) {
                        e.message?.let { Log.d("HTTP", it) }
                    }
                }
                if (stream != null) {
                    try {
                        stream.close()
                    } catch (e: IOException) {
                    }
                }
                httpConn?.disconnect()
            }


            // An empty number after the request means it failed; the dialog cannot be cancelled
            // and is left only through the retry button, which runs a new task.
            if (sp.getString("number", "") == "") {
                runOnUiThread {
                    val dialog = AlertDialog.Builder(this@SplashActivity)
                    dialog.setMessage("通信エラーが発生しました。\n通信状態を確認し、再度お試しください。")
                    dialog.setPositiveButton("再試行") { _, _ ->
                        MyAsyncTask().execute()
                    }
                    dialog.setCancelable(false)
                    dialog.show()
                }
            } else {
                Log.d("number","${sp.getString("number", "")}")
                runOnUiThread {
                    // Handler() binds to the main looper because it is created inside
                    // runOnUiThread; the splash stays up 2000 ms before MainActivity starts.
                    Handler().postDelayed({
                        val urlValue : String
                        val mainIntent=Intent(this@SplashActivity,MainActivity::class.java)
                        // intent is the activity's launch intent; its screen, url and qr extras
                        // are copied into mainIntent, and screen is also saved as pushUrl.
                        if(intent.hasExtra("screen")){
                            mainIntent.putExtra("screen",intent.getStringExtra("screen").toString())
                            sp.edit().putString("pushUrl",intent.getStringExtra("screen").toString()).apply()
                            Log.d("SplashScreen:","${intent.getStringExtra("screen").toString()}")
                        }
                        if(intent.hasExtra("url")){
                            urlValue=intent.getStringExtra("url").toString()
                            mainIntent.putExtra("url",urlValue)
                            Log.d("SplashUrl:","$urlValue")
                        }else{
                            urlValue=""
                        }
                        if(intent.hasExtra("qr")){
                            mainIntent.putExtra("qr",intent.getStringExtra("qr").toString())
                            Log.d("SplashQR:","${intent.getStringExtra("qr").toString()}")
                        }else{//通知でQR読み取りを選択したときの処理
                            // Without a qr extra, a url containing the url_location resource
                            // string still marks the launch as a QR request.
                            if(urlValue.contains(getString(R.string.url_location))){
                                mainIntent.putExtra("qr","qr")
                            }
                        }
                        startActivity(mainIntent)
                        // finish removes the splash from the back stack, so going back from
                        // MainActivity does not return here.
                        finish()

                    }, 2000)
                }

           }
            return null
        }
    }

}
