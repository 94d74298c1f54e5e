// Stand-in for firebase-iid's FirebaseInstanceId: its tokens come from Google Play services, which
// no machine here has. It issues one token per install and keeps it in the app's preferences.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

interface InstanceIdResult {
    val id: String
    val token: String
}

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {
    val instanceId: Task<InstanceIdResult>
        get() {
            val prefs = app.applicationContext.getSharedPreferences("FirebaseInstanceId", Context.MODE_PRIVATE)
            val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("id", it).putString("token", "$it:${UUID.randomUUID()}").commit()
            }
            val token = prefs.getString("token", "")!!
            return Tasks.forResult(object : InstanceIdResult {
                override val id = id
                override val token = token
            })
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseInstanceId(FirebaseApp.getInstance())
    }
}
