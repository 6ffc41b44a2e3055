/*
 * Binds ConfigItem rows to recycled item_config views and turns clicks into new values. Binding
 * shows one value view chosen by the row's type, and every view is parsed from the text in
 * selected. A click flips a boolean, opens a chooser for options, or passes an action or colour
 * row's current value to onSelected. select writes the new text into the item before it calls
 * onSelected, so the list that getData answers always holds the current values.
 */
package config

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import hacker.world.ironman.R

/**
 * Shows ConfigItem rows and hands each pick to the row's onSelected. A click on a hidden row goes
 * to the listener instead, and changes nothing.
 */
class ConfigListAdapter(
    private val context: Context,
    private val listener: ConfigListAdapterListener
) : RecyclerView.Adapter<ConfigListAdapter.Holder>() {

    interface ConfigListAdapterListener {
        fun onRestrictedItemClick()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.config_title)
        val desc: TextView = view.findViewById(R.id.config_desc)
        val value: TextView = view.findViewById(R.id.config_value)
        val image: ImageView = view.findViewById(R.id.config_image)
        val switch: Switch = view.findViewById(R.id.config_switch)
    }

    /**
     * The list starts empty, so no rows show until setNewData is called.
     */
    private var data: List<ConfigItem> = emptyList()

    /**
     * This replaces the whole list and redraws every row. The items are kept, not copied, so
     * select updates the caller's own ConfigItem objects.
     */
    fun setNewData(list: List<ConfigItem>) {
        data = list
        notifyDataSetChanged()
    }

    fun getData(): List<ConfigItem> = data

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_config, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        val header = item.type == ConfigItem.typeHeader()
        holder.title.setText(item.title)
        holder.title.alpha = if (item.isHidden) 0.4f else 1f
        holder.desc.visibility = if (header) View.GONE else View.VISIBLE
        if (!header) holder.desc.setText(item.desc)
        // A recycled holder keeps the previous row's views shown, so all three value views are
        // hidden before the row's type picks one.
        holder.value.visibility = View.GONE
        holder.image.visibility = View.GONE
        holder.switch.visibility = View.GONE
        // Headers and hidden rows show no value at all.
        if (!header && !item.isHidden) when (item.type) {
            // selected holds the option's index as text: "2" shows options[2]. The text must parse
            // as an index within options.
            ConfigItem.typeOptions() -> showOption(holder.value, holder.image, item.options[item.selected.toInt()])
            ConfigItem.typeColor() -> {
                holder.image.visibility = View.VISIBLE
                // selected is a colour written as a decimal Int: "-16777216" is 0xFF000000, which
                // is opaque black.
                holder.image.setImageDrawable(ColorDrawable(item.selected.toInt()))
            }
            ConfigItem.typeBoolean() -> {
                holder.switch.visibility = View.VISIBLE
                // toBoolean is true only for "true", in any case; any other text shows the switch
                // unchecked.
                holder.switch.isChecked = item.selected.toBoolean()
            }
            else -> {
                holder.value.visibility = View.VISIBLE
                holder.value.text = item.selected
            }
        }
        // adapterPosition is read at click time, so the position passed on still matches the row
        // after rows move.
        holder.itemView.setOnClickListener { onClick(item, holder.adapterPosition) }
    }

    private fun onClick(item: ConfigItem, position: Int) {
        if (item.isHidden) {
            listener.onRestrictedItemClick()
            return
        }
        when (item.type) {
            ConfigItem.typeHeader() -> {}
            ConfigItem.typeOptions() -> chooseOption(item, position)
            // This flips the stored text: "true" becomes "false", and any other text becomes
            // "true".
            ConfigItem.typeBoolean() -> select(item, position, (!item.selected.toBoolean()).toString())
            else -> item.onSelected(position, item.selected)
        }
    }

    private fun chooseOption(item: ConfigItem, position: Int) {
        // The chooser reuses showOption, so drawable options appear as images there just as they
        // do in the row.
        val options = object : ArrayAdapter<String>(context, R.layout.item_config_option, R.id.option_text, item.options) {
            override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(index, convertView, parent)
                showOption(view.findViewById(R.id.option_text), view.findViewById(R.id.option_image), item.options[index])
                return view
            }
        }
        AlertDialog.Builder(context)
            .setTitle(item.title)
            .setAdapter(options) { _, index -> select(item, position, index.toString()) }
            .show()
    }

    private fun select(item: ConfigItem, position: Int, value: String) {
        // The item is updated and redrawn before the callback runs, so onSelected sees a row that
        // already shows the new value.
        item.selected = value
        notifyItemChanged(position)
        item.onSelected(position, value)
    }

    // An option reads either as text or, as "drawable://<id>", as that drawable.
    private fun showOption(text: TextView, image: ImageView, option: String) {
        val isDrawable = option.startsWith(DRAWABLE)
        text.visibility = if (isDrawable) View.GONE else View.VISIBLE
        image.visibility = if (isDrawable) View.VISIBLE else View.GONE
        if (isDrawable) image.setImageResource(option.removePrefix(DRAWABLE).toInt()) else text.text = option
    }

    companion object {
        private const val DRAWABLE = "drawable://"
    }
}
