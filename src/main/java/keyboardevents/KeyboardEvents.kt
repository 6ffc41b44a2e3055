/*
 * Event classes, each carrying one keyboard setting's new value.
 */
package keyboardevents

class KeyboardLayoutEvent(val layout: Int)

class KeyboardStyleEvent(val style: Int)

class KeyboardVibrationEvent(val vibration: Int)

class DisplaySymbolsEvent(val display: Boolean)

class KeyboardSoundEvent(val enabled: Boolean)
