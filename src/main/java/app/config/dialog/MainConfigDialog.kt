/*
 * Builds the main settings dialog: a header, a wallpaper action, a row for each checked widget
 * slot that has no widget, then theme color, input method, result view and console style items,
 * shown in a vertical RecyclerView through ConfigListAdapter. Action rows hand off to Home and
 * dismiss this dialog. Option rows save the chosen code to InternalConfigs and post an EventBus
 * event with it. The result view and console style rows are hidden unless the settings are default
 * or the custom string contains their name.
 */
package app.config.dialog

import android.app.Dialog
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.greenrobot.eventbus.EventBus

import com.ss.aris.open.console.functionality.ITextureAris
import com.ss.arison.result.horizontal.ResultViewEvent
import com.ss.berris.home.Home

import config.ConfigDialogs
import config.ConfigItem
import config.ConfigListAdapter

import events.ConsoleStyleEvent
import events.InputMethodEvent

import hacker.world.ironman.R

import indi.shinado.piping.bridge.IConfigBridge
import indi.shinado.piping.config.InternalConfigs

import settings.AppSettings

class MainConfigDialog(home: Home) : Dialog(home, R.style.MGDialog) {

    private val configs = InternalConfigs(home)
    val home = home


    init {
        // Settings are read once, when the dialog is built, and stay local to init.
        val appSettings = AppSettings(home)
        val custom = appSettings.getCustom()
        val isDefault = appSettings.isDefault()


        setContentView(R.layout.dialog_config_universal)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(home, RecyclerView.VERTICAL, false)
        // A click on a restricted item asks Home for the "dock" feature with an empty callback.
        val adapter = ConfigListAdapter(home, object : ConfigListAdapter.ConfigListAdapterListener {
            override fun onRestrictedItemClick() {
                home.requestFeature(false, "dock") { }
            }
        })

        // The list must be mutable because widget rows are added only when their slot is empty,
        // and list order is the order on screen.
        val list = arrayListOf(
            ConfigItem(ConfigItem.typeHeader(), R.string.config, 0, ""),
            ConfigItem(
                ConfigItem.typeAction(), R.string.config_wallpaper, R.string.choose_wallpaper, "",
                { _, _ ->
                    home.config(IConfigBridge.WALLPAPER)
                    // The dialog closes once Home takes over choosing the wallpaper.
                    dismiss()
                },
                false
            ),
        )

        // A negative id marks an empty slot, which is listed as disabled and offers widget
        // selection; a slot that already holds a widget gets no row.
        val widget0Status = configs.getWidget(0)
        if (widget0Status.getId() < 0) list.add(
            ConfigItem(
                ConfigItem.typeAction(), R.string.title_widget_slot1, R.string.desc_config_select_widget,
                home.getString(R.string.disabled),
                { _, _ -> home.selectWidget(0);dismiss() },
                false
            )
        )

        val widget1Status = configs.getWidget(1)
        if (widget1Status.getId() < 0) list.add(
            ConfigItem(
                ConfigItem.typeAction(), R.string.title_widget_slot2, R.string.desc_config_select_widget,
                home.getString(R.string.disabled),
                { _, _ -> home.selectWidget(1);dismiss() },
                false
            )
        )

        // The third slot reads and selects widget index 3, not 2.
        val widget2Status = configs.getWidget(3)
        if (widget2Status.getId() < 0) list.add(
            ConfigItem(
                ConfigItem.typeAction(), R.string.title_widget_slot3, R.string.desc_config_select_widget,
                home.getString(R.string.disabled),
                { _, _ -> home.selectWidget(3);dismiss() },
                false
            )
        )
        // These four rows always follow any widget rows.
        list.addAll(
            arrayOf(
                ConfigItem(
                    ConfigItem.typeColor(),
                    title = R.string.title_config_theme_color,
                    desc = R.string.desc_config_theme_color,
                    selected = configs.getTextColor(ITextureAris.ColorType.THEME).toString(),
                    { _, _ ->
                        ThemeColorSetter(home).show(
                            configs.getTextColor(ITextureAris.ColorType.THEME)
                        )
                        // The theme color opens ThemeColorSetter with the current color, and this
                        // dialog closes.
                        dismiss()
                    },
                    isHidden = false
                ),

                ConfigItem(
                    title = R.string.title_config_input_method,
                    desc = R.string.desc_config_input_method,
                    selected = configs.getInputMethod().toString(),
                    options = home.resources.getStringArray(R.array.input_method),
                    { _, code ->
                        configs.setInputMethod(code.toInt())
                        // The input method row is never hidden; its code is parsed with toInt and
                        // then saved before the event is posted.
                        EventBus.getDefault().post(InputMethodEvent(code.toInt()))
                    },
                    isHidden = false
                ),

                ConfigItem(
                    title = R.string.title_config_result_view_style,
                    desc = R.string.desc_config_result_display_view_style,
                    selected = configs.getResultView().toString(),
                    options = arrayOf(
                        "drawable://${R.drawable.preview_result_1}",
                        "drawable://${R.drawable.preview_result_2}",
                        "drawable://${R.drawable.preview_result_3}",
                        "drawable://${R.drawable.preview_result_4}",
                    ),
                    { _, code ->
                        configs.setResultView(code.toInt())
                        // With isDefault false and custom "keyboard,console", this result row is
                        // hidden and the console row is shown; contains is a substring test, so
                        // any custom string with "result" in it shows the row.
                        EventBus.getDefault().post(ResultViewEvent(code.toInt()))
                    },
                    isHidden = !isDefault && !custom.contains("result")
                ),

                ConfigItem(
                    title = R.string.title_config_console_style,
                    desc = R.string.content_config_console_style,
                    selected = configs.getConsoleStyle().toString(),
                    options = arrayOf(
                        "drawable://${R.drawable.preview_console_1}",
                        "drawable://${R.drawable.preview_console_8}",
                        "drawable://${R.drawable.preview_console_7}",
                        "drawable://${R.drawable.preview_console_9}",
                        "drawable://${R.drawable.preview_console_3}",
                        "drawable://${R.drawable.preview_console_4}",
                        "drawable://${R.drawable.preview_console_2}",
                        "drawable://${R.drawable.preview_console_5}",
                        "drawable://${R.drawable.preview_console_6}",
                    ),
                    { _, code ->
                        configs.setConsoleStyle(code.toInt())
                        // The console style code is saved and posted in the same way, and each
                        // preview stands for one option.
                        EventBus.getDefault().post(ConsoleStyleEvent(code.toInt()))
                    },
                    isHidden = !isDefault && !custom.contains("console")
                ))
        )


        // The rows are set before the adapter is attached to the view.
        adapter.setNewData(list)
        recyclerView.adapter = adapter

        // The "more" button replaces this dialog with the ConfigDialogs list.
        findViewById<View>(R.id.btn_more).setOnClickListener {
            ConfigDialogs.show(home)
            dismiss()
        }
    }


}
