/*
 * Declares six use-case classes, none with constructor parameters or members.
 */
package usecase

class GetOperatorsListUseCaseImpl

class FcmUseCaseImpl

class SettingsConfigUseCaseImpl

class ConnectionStatusUseCaseImpl

class AppSettingsUseCaseImpl

class LocationUseCaseImpl
