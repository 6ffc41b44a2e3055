package config

/**
 * One row of a settings dialog. [selected] holds the row's value as text: an option's index, a
 * colour as a decimal Int, "true" or "false", or an action's label. [onSelected] receives the row's
 * position in the adapter's data and the value picked. A hidden row is one that the current theme
 * locks.
 */
class ConfigItem(
    val type: Int,
    val title: Int,
    val desc: Int,
    var selected: String,
    val onSelected: (Int, String) -> Unit = { _, _ -> },
    val isHidden: Boolean = false,
    val options: Array<String> = emptyArray()
) {

    constructor(
        title: Int,
        desc: Int,
        selected: String,
        options: Array<String>,
        onSelected: (Int, String) -> Unit,
        isHidden: Boolean
    ) : this(typeOptions(), title, desc, selected, onSelected, isHidden, options)

    companion object {
        fun typeHeader() = 0
        fun typeColor() = 1
        fun typeBoolean() = 2
        fun typeAction() = 3
        fun typeOptions() = 4
    }
}
