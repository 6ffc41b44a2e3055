package events

class InputMethodEvent(val inputMethod: Int)

class ConsoleStyleEvent(val style: Int)

/** Posted when the user's VIP state changes. */
class VipStateEvent(val isVip: Boolean)

/** Posted after a purchase, for the screens to show the new state. */
class RefreshEvent(val refresh: Boolean)
