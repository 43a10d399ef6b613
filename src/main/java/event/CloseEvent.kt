package event

// Asks ServerActivity to close (published once a location has been picked).
class CloseEvent
