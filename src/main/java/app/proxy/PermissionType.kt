package app.proxy

/** What the splash permission dialog asks for. */
enum class PermissionType {
    SMART,
}
