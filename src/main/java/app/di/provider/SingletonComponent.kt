/*
 * Defines the application's singleton graph as 28 providers. Each wraps ProviderFactory group 0
 * with its own id in Dagger's DoubleCheck, so each binding is built at most once, on the first
 * get(), and then reused. The name-to-id pairing exists only in these calls. ProviderFactory
 * receives this component, so bindings can reach one another through it. ApplicationContextModule
 * only carries the context for them.
 */
package app.di.provider

import android.content.Context
import dagger.internal.DoubleCheck
import javax.inject.Provider

/** Holds the application context that the bindings read. */
class ApplicationContextModule(val applicationContext: Context)

/** The application's singleton bindings: one provider per binding id of ProviderFactory group 0. */
class SingletonComponent(context: Context) {
    val applicationContextModule = ApplicationContextModule(context)

    val serverRepository = singleton(0)
    val apiService = singleton(1)
    val retrofit = singleton(2)
    val okHttpClient = singleton(3)
    val cache = singleton(4)
    val baseUrl = singleton(5)
    val getOperatorsListUseCase = singleton(6)
    val operatorRepository = singleton(7)
    val operatorRemoteDataSource = singleton(8)
    val ioDispatcher = singleton(9)
    val operatorLocalDataSource = singleton(10)
    val fcmUseCase = singleton(11)
    val fcmRepository = singleton(12)
    val fcmRemoteDataSource = singleton(13)
    val fcmLocalDataSource = singleton(14)
    val settingsConfigUseCase = singleton(15)
    val settingsConfigRepository = singleton(16)
    val settingsConfigRemoteDataSource = singleton(17)
    val settingsConfigLocalDataSource = singleton(18)
    val settingsUseCase = singleton(19)
    val connectionStatusUseCase = singleton(20)
    val connectionStatusRepository = singleton(21)
    val connectionStatusRemoteDataSource = singleton(22)
    val appSettingsUseCase = singleton(23)
    val locationUseCase = singleton(24)
    val locationRepository = singleton(25)
    val operatorRemoteDataSourceV2 = singleton(26)
    val operatorLocalDataSourceV2 = singleton(27)

    /**
     * DoubleCheck calls the factory only on the first get(), so passing this while the constructor
     * is still running builds nothing until construction has ended.
     */
    private fun singleton(id: Int): Provider<Any> = DoubleCheck.provider(ProviderFactory<Any>(this, id, 0))
}
