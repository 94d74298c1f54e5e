/*
 * A screen with a single switch for push notifications. The switch state is saved as "switch" in
 * the "Save" preferences and mirrored as Firebase Cloud Messaging subscriptions to two topics
 * named in string resources. onCreate restores the switch from the preference, and each later
 * toggle writes the new value and subscribes to or unsubscribes from both topics.
 */
package jp.selvonex.ybc_app

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging

import java.net.URLDecoder

import jp.selvonex.ybc_app.databinding.ActivityPushBinding

class PushActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPushBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPushBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        val pref = getSharedPreferences("Save", Context.MODE_PRIVATE)
        val switch:String? = pref.getString("switch", "")

        // Only an explicit "OFF" unchecks the switch. A missing value shows it checked, but no
        // topic subscription is made until the user toggles it.
        if (switch == "OFF") {
            binding.switchButton.isChecked = false
        } else {
            binding.switchButton.isChecked = true
        }

        // The listener is attached after isChecked is restored above, so restoring the state never
        // re-runs the subscribe or unsubscribe calls.
        binding.switchButton.setOnCheckedChangeListener { buttonView, isChecked ->
            // Create a new Prefs Editor
            val editor: SharedPreferences.Editor = pref.edit()
            if (isChecked) {
                editor.putString(
                    "switch",
                    URLDecoder.decode("ON", "UTF-8")
                )
                editor.apply()

                FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_all))
                FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.topic_android))
            } else {
                editor.putString(
                    "switch",
                    URLDecoder.decode("OFF", "UTF-8")
                )
                editor.apply()

                FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_all))
                FirebaseMessaging.getInstance().unsubscribeFromTopic(getString(R.string.topic_android))
            }

        }

    }

    fun onBackClick(view: View) {
        finish()
    }

}
