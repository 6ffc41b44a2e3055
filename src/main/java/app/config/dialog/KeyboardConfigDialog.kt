/*
 * Builds a settings dialog for the on-screen keyboard: a header plus eight keyboard items, shown
 * in a vertical RecyclerView through a ConfigListAdapter. Each item holds a callback that writes
 * the chosen value to InternalConfigs. The height, style, symbol, sound and vibration callbacks
 * also post an EventBus event that carries the value. The three color items go through showPicker,
 * which stores the picked color and redraws the matching adapter row. Every keyboard item is
 * hidden unless the settings are default or the custom string contains "keyboard".
 */
package app.config.dialog

import android.app.Dialog
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.greenrobot.eventbus.EventBus

import keyboardevents.DisplaySymbolsEvent
import keyboardevents.KeyboardLayoutEvent
import keyboardevents.KeyboardSoundEvent
import keyboardevents.KeyboardStyleEvent
import keyboardevents.KeyboardVibrationEvent

import com.ss.berris.home.Home

import config.ConfigDialogs
import config.ConfigItem
import config.ConfigListAdapter

import hacker.world.ironman.R

import indi.shinado.piping.config.InternalConfigs

import picker.DialogBuilder

import settings.AppSettings

/**
 * Kotlin runs property initializers and init blocks in textual order, so appSettings, custom,
 * isDefault and adapter are all set before init builds the list that reads them.
 */
class KeyboardConfigDialog(home: Home) : Dialog(home, R.style.MGDialog) {

    val configs: InternalConfigs = InternalConfigs(home)
    val home: Home = home
    private val appSettings = AppSettings(home)
    /**
     * custom and isDefault are read once at construction, so changing the settings while the
     * dialog is open does not change which items are hidden.
     */
    private val custom: String = appSettings.getCustom()
    private val isDefault: Boolean = appSettings.isDefault()
    /**
     * Clicking a restricted item asks Home for the "keyboard" feature with an empty callback; the
     * dialog itself does nothing more.
     */
    private val adapter: ConfigListAdapter = ConfigListAdapter(home, object : ConfigListAdapter.ConfigListAdapterListener {
        override fun onRestrictedItemClick() {
            home.requestFeature(false, "keyboard") { }
        }
    })

    /**
     * These getters have no backing field, so each access reads the current value from configs
     * again.
     */
    private val keyboardBackground: Int
        get() = this.configs.getKeyboardBackground()

    private val keyboardButtonColor: Int
        get() = this.configs.getKeyboardButtonColor()

    private val keyboardStyle: Int
        get() = this.configs.getKeyboardStyle()

    private val keyboardTextColor: Int
        get() = this.configs.getKeyboardTextColor()

    init {
        setContentView(R.layout.dialog_config_universal)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // Items are stacked vertically and not reversed, so list order is screen order.
        recyclerView.layoutManager = LinearLayoutManager(home, LinearLayoutManager.VERTICAL, false)


        // The header goes first, so the keyboard items start at adapter position 1, and showPicker
        // relies on positions matching this list order.
        val list = ArrayList<ConfigItem>()
        list.add(ConfigItem(ConfigItem.typeHeader(), R.string.config_keyboard, 0, ""))
        addKeyboardItems(list)
        // The data is set before the adapter is attached, so the first layout pass already has
        // every row.
        this.adapter.setNewData(list)
        recyclerView.adapter = this.adapter
        // The "more" button opens the general ConfigDialogs list and closes this dialog in its
        // place.
        findViewById<View>(R.id.btn_more).setOnClickListener {
            ConfigDialogs.show(home)
            dismiss()
        }
    }

    private fun addKeyboardItems(list: MutableList<ConfigItem>) {

        // selected is the current layout number as a string, and the chosen code is parsed with
        // toInt, which throws on non-numeric text; isHidden is true only when the settings are not
        // default and custom lacks the substring "keyboard", so with isDefault false and custom
        // "console" the item is hidden.
        list.add(
            ConfigItem(
                title = R.string.title_config_keyboard_height,
                desc = R.string.desc_config_keyboard_height,
                selected = this.configs.getKeyboardLayout().toString(),
                options = this.home.resources.getStringArray(R.array.keyboard_heights),
                { _, code ->
                    this.configs.setKeyboardLayout(code.toInt())
                    // The value is saved before the event is posted, so it is stored even when
                    // nothing subscribes.
                    EventBus.getDefault().post(KeyboardLayoutEvent(code.toInt()))
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )
        // The callback's first argument is passed to showPicker as the adapter position; in the
        // freshly built list this background row is at position 2, after the header and height
        // rows.
        list.add(
            ConfigItem(
                ConfigItem.typeColor(),
                title = R.string.title_config_keyboard_background,
                desc = R.string.desc_config_keyboard_background,
                selected = this.keyboardBackground.toString(),
                { i, _ ->
                    showPicker(i) { newColor: Int -> configs.setKeyboardBackground(newColor) }
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )
        list.add(
            ConfigItem(
                ConfigItem.typeColor(),
                title = R.string.title_config_keyboard_text_color,
                desc = R.string.desc_config_keyboard_text_color,
                selected = this.keyboardTextColor.toString(),
                { i, _ ->
                    showPicker(i) { newColor: Int -> configs.setKeyboardTextColor(newColor) }
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )
        list.add(
            ConfigItem(
                ConfigItem.typeColor(),
                title = R.string.title_config_keyboard_button_color,
                desc = R.string.desc_config_keyboard_button_color,
                selected = this.keyboardButtonColor.toString(),
                { i, _ ->
                    showPicker(i) { newColor: Int -> configs.setKeyboardButtonColor(newColor) }
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )

        val keyboardStyleOptions = arrayOf(
            "drawable://${R.drawable.preview_keyboard_4}",
            "drawable://${R.drawable.preview_keyboard_1}",
            "drawable://${R.drawable.preview_keyboard_2}",
            "drawable://${R.drawable.preview_keyboard_6}",
            "drawable://${R.drawable.preview_keyboard_5}",
            "drawable://${R.drawable.preview_keyboard_3}",
        )

        list.add(
            ConfigItem(
                title = R.string.title_config_keyboard_style,
                desc = R.string.desc_config_keyboard_style,
                selected = this.keyboardStyle.toString(),
                options = keyboardStyleOptions,
                { _, code ->
                    this.configs.setKeyboardStyle(code.toInt())
                    // Saved first and then broadcast, as with the layout item.
                    EventBus.getDefault().post(KeyboardStyleEvent(code.toInt()))
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )
        list.add(
            ConfigItem(
                ConfigItem.typeBoolean(),
                title = R.string.title_config_keyboard_display_symbols,
                desc = R.string.desc_config_keyboard_display_symbols,
                selected = this.configs.displaySymbols().toString(),
                { _, value ->
                    this.configs.setDisplaySymbols(value.toBoolean())
                    EventBus.getDefault().post(DisplaySymbolsEvent(value.toBoolean()))
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )
        list.add(
            ConfigItem(
                ConfigItem.typeBoolean(),
                title = R.string.title_config_keyboard_sound_effect,
                desc = R.string.desc_config_keyboard_sound_effect,
                selected = this.configs.isKeyboardSoundEffectEnabled().toString(),
                { _, value ->
                    this.configs.setKeyboardSoundEffectEnabled(value.toBoolean())
                    EventBus.getDefault().post(KeyboardSoundEvent(value.toBoolean()))
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )
        // Vibration uses a numeric code from a string-array resource, like the height item, so
        // each code must parse as an Int.
        list.add(
            ConfigItem(
                title = R.string.title_config_keyboard_vibrate,
                desc = R.string.desc_config_keyboard_vibrate,
                selected = this.configs.getKeyboardVibration().toString(),
                options = this.home.resources.getStringArray(R.array.keyboard_vibration),
                { _, code ->
                    this.configs.setKeyboardVibration(code.toInt())
                    EventBus.getDefault().post(KeyboardVibrationEvent(code.toInt()))
                },
                isHidden = !isDefault && !custom.contains("keyboard")
            )
        )
    }

    // Opens a color picker for the item at index and stores the chosen color in that item.
    private fun showPicker(
        index: Int,
        onSelected: (Int) -> Unit
    ) {
        // index must be a position in this adapter's current data.
        val item = adapter.getData()[index]
        // item.selected holds a color Int written with toString, so toInt gives it back unchanged,
        // including negative ARGB values such as -16777216.
        DialogBuilder.with(home)
            .initialColor(item.selected.toInt())
            .showEditor(true)
            .setPositiveButton(R.string.ok) { dialog, color, _ ->
                onSelected(color)
                // Updating the item keeps the row and a later picker in step with the new color
                // without rebuilding the list.
                item.selected = color.toString()
                // Only the changed row is redrawn.
                adapter.notifyItemChanged(index)
                dialog.dismiss()
            }
            .build()
            .show()

    }


}
