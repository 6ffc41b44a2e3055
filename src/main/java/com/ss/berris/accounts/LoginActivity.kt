/*
 * Signs a user in by name against the cloud's Users records. A click reads the trimmed name and
 * queries records whose nickName matches. It then either logs in with the first match or first
 * saves a new record. Logging in stores the user and the VIP flag on the device, posts the event
 * and closes the screen. Any cloud failure shows a retry toast and leaves the screen open.
 */
package com.ss.berris.accounts

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ss.berris.saas.LeanCloudObject
import com.ss.berris.saas.LeanCloudQuery

import hacker.world.ironman.R

import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserLoginEvent
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.saas.IFoundCallback
import indi.shinado.piping.saas.ISObject
import indi.shinado.piping.saas.ISucceedCallback

import org.greenrobot.eventbus.EventBus

import settings.AppSettings

/**
 * Signs the user in by name: the name is looked up among the cloud's users and added there when
 * absent. The premium dialogs hear of it through UserLoginEvent.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<View>(R.id.login_button).setOnClickListener {
            val name = findViewById<TextView>(R.id.login_name).text.toString().trim()
            // Trimming comes first, so a name made only of spaces counts as empty and never
            // reaches the cloud.
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.name_required, Toast.LENGTH_SHORT).show()
            } else {
                LeanCloudQuery.getUsers().equalTo("nickName", name).find(object : IFoundCallback {
                    override fun found(objects: List<ISObject?>?) {
                        // If several records share the name, only the first is used; a null or
                        // empty answer counts as no record.
                        val record = objects?.firstOrNull()
                        // Only a stored Boolean true makes the user VIP; a missing or non-Boolean
                        // isVIP reads as false.
                        if (record == null) signUp(name) else logIn(record.objectId, name, record.get("isVIP") == true)
                    }

                    override fun onFailed(e: String?) {
                        showError()
                    }
                })
            }
        }
    }

    /**
     * A new record starts with isVIP false, and the id that the save answers becomes the user's
     * id.
     */
    private fun signUp(name: String) {
        val record = LeanCloudObject()
        record.setName("Users")
        record.put("nickName", name)
        record.put("isVIP", false)
        record.save(object : ISucceedCallback {
            override fun onSucceed(objectId: String) {
                logIn(objectId, name, false)
            }

            override fun onFail(message: String?) {
                showError()
            }
        })
    }

    private fun logIn(id: String, name: String, isVip: Boolean) {
        // isPremium is always false here; only isVIPPremium carries the cloud's flag.
        val user = UserInfo(id, name, false, isVip)
        // Both stores are written before the event is posted, so a subscriber that reads
        // UserManager or AppSettings when it hears the event sees the new user.
        UserManager(this).user = user
        AppSettings(this).setVip(isVip)
        EventBus.getDefault().post(UserLoginEvent(user))
        finish()
    }

    private fun showError() {
        Toast.makeText(this, R.string.error_retry_again, Toast.LENGTH_SHORT).show()
    }
}
