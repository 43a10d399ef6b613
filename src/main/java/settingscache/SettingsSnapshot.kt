package settingscache

// Type of MainActivity.settingsCache; the code only declares that field.
class SettingsSnapshot
