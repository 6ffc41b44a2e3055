package settings

/** This build's facts: the full, free build, as the manifest gives it. */
object BuildInfo {

    fun versionName() = "1.0"

    fun versionCode() = 1

    fun appVersion() = versionName() + "(" + versionCode() + ")"

    fun isLite() = false

    fun isUnlocked() = false

    fun isAlreadyPremium() = false
}
