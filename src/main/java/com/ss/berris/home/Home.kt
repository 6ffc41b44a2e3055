package com.ss.berris.home

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import app.billing.BillingDialog
import app.config.dialog.MainConfigDialog

import com.ss.common.Logger

import hacker.world.ironman.R

import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs

import purchase.PurchaseResult.PurchaseState

import settings.AppSettings

/** The launcher's start: it opens the main settings dialog and serves what the dialogs ask of it. */
class Home : AppCompatActivity(), IConfigBridge {

    private val widgetHost by lazy { AppWidgetHost(this, WIDGET_HOST_ID) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainConfigDialog(this).show()
    }

    override fun config(which: Int) {
        if (which == IConfigBridge.WALLPAPER) {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SET_WALLPAPER), getString(R.string.choose_wallpaper)))
        }
    }

    /** Starts the system widget picker for a slot; the picked widget's id is stored for it. */
    fun selectWidget(slot: Int) {
        val pick = Intent(AppWidgetManager.ACTION_APPWIDGET_PICK)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetHost.allocateAppWidgetId())
        startActivityForResult(pick, PICK_WIDGET + slot)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode >= PICK_WIDGET && resultCode == RESULT_OK && data != null) {
            val id = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            InternalConfigs(this).setWidget(requestCode - PICK_WIDGET, id)
        }
    }

    /** Calls onGranted at once for a premium user; else offers premium and calls it once bought. */
    fun requestFeature(fromTheme: Boolean, feature: String, onGranted: () -> Unit) {
        Logger.d("Home", "request feature: $feature")
        if (AppSettings(this).isPremiumSynced()) {
            onGranted()
        } else {
            BillingDialog.show(this, if (fromTheme) "configTheme" else "features") { state ->
                if (state == PurchaseState.PURCHASED_VIP) onGranted()
            }
        }
    }

    companion object {
        private const val WIDGET_HOST_ID = 1024
        private const val PICK_WIDGET = 100
    }
}
