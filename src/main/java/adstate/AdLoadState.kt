package adstate

// Type of MainActivity.adLoadState; the code only declares and clears that field.
class AdLoadState
