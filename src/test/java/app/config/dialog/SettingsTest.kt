/*
 * Exercises the settings dialogs that Home shows on launch: each test clicks a row found by its
 * title, answers the list, colour picker, chooser or widget picker it opens, and then checks what
 * InternalConfigs stored, what the row now shows and which events reached the EventBus.
 * PostedEvents is registered on the default bus around every test, so posted.events holds only
 * that test's events.
 */
package app.config.dialog

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import app.PostedEvents
import app.click
import app.latestDialog
import app.launchHome
import app.pick
import app.pickColour
import app.row
import app.text

import com.ss.aris.open.console.functionality.ITextureAris

import events.InputMethodEvent

import hacker.world.ironman.R

import indi.shinado.piping.config.InternalConfigs

import keyboardevents.DisplaySymbolsEvent

import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Subscriber that collects every event posted on the default EventBus while it is registered.
     */
    private val posted = PostedEvents()

    /**
     * The default bus is process-wide, and greenrobot EventBus throws when a subscriber is
     * registered twice, so each test must register here and unregister in unregister().
     */
    @Before
    fun register() = EventBus.getDefault().register(posted)

    @After
    fun unregister() = EventBus.getDefault().unregister(posted)

    /**
     * Needs launchHome() first so that latestDialog() is the main settings dialog; item 1 of the
     * list that btn_more opens leads to the keyboard settings, and the main dialog must have
     * closed by then.
     */
    private fun openKeyboardSettings() {
        val main = latestDialog()
        main.click(R.id.btn_more)
        latestDialog().pick(1)
        assertFalse(main.isShowing)
    }

    @Test
    fun optionRowStoresTheChoiceAndPostsIt() {
        val home = launchHome()
        val main = latestDialog()
        main.row(R.string.title_config_input_method).performClick()
        // Item 1 is both stored and posted as input method 1, and the row then shows it as "System
        // keyboard".
        latestDialog().pick(1)

        assertEquals(1, InternalConfigs(home).getInputMethod())
        // single() throws unless exactly one event was posted.
        assertEquals(1, (posted.events.single() as InputMethodEvent).inputMethod)
        assertEquals("System keyboard", main.row(R.string.title_config_input_method)
            .findViewById<TextView>(R.id.config_value).text)
    }

    @Test
    fun themeColourRowStoresThePickedColour() {
        val home = launchHome()
        latestDialog().row(R.string.title_config_theme_color).performClick()
        pickColour("#FF2196F3")

        // 0xFF2196F3 is 4280391411, which is above Int.MAX_VALUE, so Kotlin types the literal as
        // Long; toInt() wraps it to -14575885, the signed ARGB Int the config stores.
        assertEquals(0xFF2196F3.toInt(), InternalConfigs(home).getTextColor(ITextureAris.ColorType.THEME))
    }

    @Test
    fun wallpaperRowStartsTheChooser() {
        val home = launchHome()
        latestDialog().row(R.string.config_wallpaper).performClick()

        // The chooser does not name the wallpaper action itself; it carries the
        // ACTION_SET_WALLPAPER intent in EXTRA_INTENT.
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SET_WALLPAPER,
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }

    @Test
    fun widgetRowStartsThePickerAndThePickedWidgetFillsTheSlot() {
        val home = launchHome()
        latestDialog().row(R.string.title_widget_slot2).performClick()

        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, picker.intent.action)
        // Feeds the picker's result back to Home as though the user had picked widget 42.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42))

        // The row titled slot 2 stores its widget under index 1.
        assertEquals(42, InternalConfigs(home).getWidget(1).getId())
        val main = MainConfigDialog(home)
        main.show()
        main.row(R.string.title_widget_slot1)
        // row() throws when no row has that title, so the failure shows that a newly built dialog
        // has a slot 1 row but no slot 2 row.
        assertTrue(runCatching { main.row(R.string.title_widget_slot2) }.isFailure)
    }

    @Test
    fun moreOpensTheListWhichOpensTheKeyboardSettings() {
        launchHome()
        openKeyboardSettings()

        assertTrue(latestDialog() is KeyboardConfigDialog)
        assertEquals("Keyboard settings", latestDialog().text(R.id.config_title))
    }

    @Test
    fun keyboardColourRowStoresThePickedColourAndShowsIt() {
        val home = launchHome()
        openKeyboardSettings()
        val keyboard = latestDialog()
        keyboard.row(R.string.title_config_keyboard_background).performClick()
        pickColour("#FF4CAF50")

        assertEquals(0xFF4CAF50.toInt(), InternalConfigs(home).getKeyboardBackground())
        val swatch = keyboard.row(R.string.title_config_keyboard_background).findViewById<ImageView>(R.id.config_image)
        assertEquals(0xFF4CAF50.toInt(), (swatch.drawable as ColorDrawable).color)

        // Picks a second time with empty text to check that the stored colour is kept when nothing
        // valid is entered.
        keyboard.row(R.string.title_config_keyboard_background).performClick()
        // Empty text is no colour, so the picker stub hands on its initial colour and 0xFF4CAF50
        // remains stored.
        pickColour("")
        assertEquals(0xFF4CAF50.toInt(), InternalConfigs(home).getKeyboardBackground())
    }

    @Test
    fun booleanRowTogglesStoresAndPosts() {
        val home = launchHome()
        openKeyboardSettings()
        val keyboard = latestDialog()
        // A single click leaves the value false, so display symbols starts out on.
        keyboard.row(R.string.title_config_keyboard_display_symbols).performClick()

        assertFalse(InternalConfigs(home).displaySymbols())
        assertFalse((posted.events.single() as DisplaySymbolsEvent).display)
        assertFalse(keyboard.row(R.string.title_config_keyboard_display_symbols)
            .findViewById<Switch>(R.id.config_switch).isChecked)
    }

    @Test
    fun rowThatTheThemeLocksAsksForPremiumAndChangesNothing() {
        // These preferences are written before launchHome() so that Home starts with the custom
        // theme named console; commit() writes them at once, before the launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("isDefault", false).putString("custom", "console").commit()
        val home = launchHome()
        val main = latestDialog()
        val locked = main.row(R.string.title_config_result_view_style)
        // A locked row hides its config_image.
        assertEquals(View.GONE, locked.findViewById<View>(R.id.config_image).visibility)
        locked.performClick()

        // The click opens the premium dialog with the feature_require_premium subtitle instead of
        // a picker.
        assertEquals(home.getString(R.string.feature_require_premium),
            latestDialog().text(R.id.premium_dialog_subtitle_tv))
        // The result view keeps its value of 0, and no event is posted.
        assertEquals(0, InternalConfigs(home).getResultView())
        assertTrue(posted.events.isEmpty())
    }
}
