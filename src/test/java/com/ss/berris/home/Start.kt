package com.ss.berris.home

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import hacker.world.ironman.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, as README.md runs it: launches Home as Android does and prints each row of the
 * settings dialog that then shows. Not one of the tests (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            val title = row.findViewById<TextView>(R.id.config_title).text
            val value = row.findViewById<TextView>(R.id.config_value)
            val image = row.findViewById<ImageView>(R.id.config_image)
            val switch = row.findViewById<Switch>(R.id.config_switch)
            val shown = when {
                value.visibility == View.VISIBLE -> value.text
                switch.visibility == View.VISIBLE -> if (switch.isChecked) "on" else "off"
                image.visibility != View.VISIBLE -> ""
                image.drawable is ColorDrawable -> String.format("#%08X", (image.drawable as ColorDrawable).color)
                else -> home.resources.getResourceEntryName(shadowOf(image.drawable).createdFromResId)
            }
            println(if (shown.isEmpty()) "$title" else "$title: $shown")
        }
    }
}
