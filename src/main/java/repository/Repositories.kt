/*
 * Declares the repository classes; only SettingsConfigRepositoryImpl takes collaborators, a remote
 * and a local settings data source.
 */
package repository

import local.SettingsConfigLocalDataSourceImpl
import remote.SettingsConfigRemoteDataSourceImpl

class OperatorRepositoryImpl

class OperatorRepositoryV2Impl

class FcmRepositoryImpl

class SettingsConfigRepositoryImpl(
    remoteDataSource: SettingsConfigRemoteDataSourceImpl,
    localDataSource: SettingsConfigLocalDataSourceImpl,
)

class ConnectionStatusRepositoryImpl
