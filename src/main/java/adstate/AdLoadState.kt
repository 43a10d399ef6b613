/*
 * Declares a class with no members, fields or constructor parameters.
 */
package adstate

class AdLoadState
