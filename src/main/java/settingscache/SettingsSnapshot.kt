/*
 * Declares SettingsSnapshot, a class with no state or members.
 */
package settingscache

class SettingsSnapshot
