package app.billing

/** Told when the store's products could not be loaded. */
interface ShowError {
    fun onError(error: Int)
}
