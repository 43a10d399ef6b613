package mapper

import entity.Settings

object SettingsMapper {
    /** The payload's settings block already has the shape both screens read, so it is used as is. */
    fun toSettingsConfig(settings: Settings): Settings = settings
}
