/*
 * Builds objects on demand as a javax.inject.Provider, choosing which object from the (group, id)
 * pair. Each branch gets its dependencies by calling get() on other providers held by the
 * injector, so building one object can pull in a chain of others. For example, a view model pulls
 * repositories, which pull ApiService, which pulls Retrofit, OkHttpClient and Cache. The class
 * keeps no mutable state, and any reuse of instances depends on how the injector wraps these
 * providers. An id outside the range a group handles throws AssertionError.
 */
package app.di.provider

import android.content.Context
import api.ApiService
import api.HeaderInterceptor
import com.google.gson.Gson
import com.selrabex.jimbo2023.app.ui.home.MainViewModel
import com.selrabex.jimbo2023.app.ui.servers.ServerViewModel
import com.selrabex.jimbo2023.app.ui.splash.SplashViewModel
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import dagger.hilt.android.internal.Contexts
import dagger.internal.Preconditions
import dispatcher.IoDispatcher
import interceptor.CacheInterceptor
import interceptor.ConnectivityInterceptor
import local.FcmLocalDataSourceImpl
import local.OperatorLocalDataSourceImpl
import local.OperatorLocalDataSourceV2Impl
import local.SettingsConfigLocalDataSourceImpl
import network.OperatorMapper
import okhttp3.Cache
import okhttp3.Dns
import okhttp3.OkHttpClient
import remote.ConnectionStatusRemoteDataSourceImpl
import remote.FcmRemoteDataSourceImpl
import remote.OperatorRemoteDataSourceImpl
import remote.OperatorRemoteDataSourceV2Impl
import remote.SettingsConfigRemoteDataSourceImpl
import repository.ConnectionStatusRepositoryImpl
import repository.FcmRepositoryImpl
import repository.OperatorRepositoryImpl
import repository.OperatorRepositoryV2Impl
import repository.ServerRepositoryImpl
import repository.SettingsConfigRepositoryImpl
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import usecase.AppSettingsUseCaseImpl
import usecase.ConnectionStatusUseCaseImpl
import usecase.FcmUseCaseImpl
import usecase.GetOperatorsListUseCaseImpl
import usecase.LocationUseCaseImpl
import usecase.SettingsConfigUseCaseImpl
import usecase.SettingsUseCaseImpl
import java.util.concurrent.TimeUnit
import javax.inject.Provider

/**
 * The injector supplies every other binding, group picks one of the two id tables below, and id
 * picks the branch within it, so one id names different bindings: id 0 is ServerRepositoryImpl in
 * group 0 but MainViewModel in any other group.
 */
class ProviderFactory<T>(
  val injector: SingletonComponent,
  val id: Int,
  val group: Int,
) : Provider<T> {
  @Suppress("UNCHECKED_CAST")
  override fun get(): T {
    // group 0 builds the singleton bindings, any other group builds the view models
    val result: Any = when (group) {
      0 -> when (id) {
        0 -> {
          val apiService = injector.apiService.get() as ApiService
          val context = injector.applicationContextModule.applicationContext
          // checkNotNullFromProvides throws NullPointerException if the context is null, so a
          // missing context fails here rather than later inside the repository.
          Preconditions.checkNotNullFromProvides(context)
          ServerRepositoryImpl(apiService, context)
        }
        1 -> {
          val retrofit = injector.retrofit.get() as Retrofit
          retrofit.create(ApiService::class.java)
        }
        2 -> {
          val okHttpClient = injector.okHttpClient.get() as OkHttpClient
          val baseUrl = injector.baseUrl.get() as String
          // Retrofit's baseUrl throws IllegalArgumentException when the URL's path does not end in
          // '/', so the value from id 5 must end that way. Response bodies are parsed with Gson,
          // and service methods may return RxJava 3 types.
          Retrofit.Builder().client(okHttpClient).baseUrl(baseUrl)
              .addConverterFactory(GsonConverterFactory.create(Gson()))
              .addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build()
        }
        3 -> {
          val cache = injector.cache.get() as Cache
          val builder = OkHttpClient.Builder()
          // OkHttp runs application interceptors in the order they are added, so CacheInterceptor
          // sees each request first and HeaderInterceptor last. Connection attempts give up after
          // 30 seconds.
          builder.cache(cache).connectTimeout(30L, TimeUnit.SECONDS).dns(Dns.SYSTEM)
              .addInterceptor(CacheInterceptor()).addInterceptor(ConnectivityInterceptor())
              .addInterceptor(HeaderInterceptor())
          val client = builder.build()
          Preconditions.checkNotNullFromProvides(client)
          client
        }
        4 -> {
          val context = injector.applicationContextModule.applicationContext
          Preconditions.checkNotNullFromProvides(context)
          // getDir creates the private directory when it does not exist yet, so the cache always
          // has a folder.
          val dir = context.getDir("imevpn_okhttp_cache", Context.MODE_PRIVATE)!!
          // The limit is in bytes: 1073741824 = 1024 × 1024 × 1024, which is 1 GiB, beyond which
          // OkHttp evicts entries.
          Cache(dir, 1073741824L)
        }
        5 -> {
          // The base URL is read from preferences each time this binding is built. The !! throws
          // NullPointerException if the stored value is null, which also fails the Retrofit and
          // ApiService bindings that depend on it.
          AppPreferences.Key.BASE_URL.getString()!!
        }
        6 -> {
          injector.operatorRepository.get() as OperatorRepositoryImpl
          GetOperatorsListUseCaseImpl()
        }
        7 -> {
          injector.operatorRemoteDataSource.get() as OperatorRemoteDataSourceImpl
          injector.operatorLocalDataSource.get() as OperatorLocalDataSourceImpl
          OperatorRepositoryImpl()
        }
        8 -> OperatorRemoteDataSourceImpl(injector.apiService.get() as ApiService,
            injector.ioDispatcher.get() as IoDispatcher, OperatorMapper())
        9 -> IoDispatcher()
        10 -> OperatorLocalDataSourceImpl()
        11 -> {
          injector.fcmRepository.get() as FcmRepositoryImpl
          FcmUseCaseImpl()
        }
        12 -> {
          injector.fcmRemoteDataSource.get() as FcmRemoteDataSourceImpl
          injector.fcmLocalDataSource.get() as FcmLocalDataSourceImpl
          FcmRepositoryImpl()
        }
        13 -> FcmRemoteDataSourceImpl(injector.apiService.get() as ApiService)
        14 -> FcmLocalDataSourceImpl()
        15 -> {
          injector.settingsConfigRepository.get() as SettingsConfigRepositoryImpl
          SettingsConfigUseCaseImpl()
        }
        16 -> SettingsConfigRepositoryImpl(
            injector.settingsConfigRemoteDataSource.get() as SettingsConfigRemoteDataSourceImpl,
            injector.settingsConfigLocalDataSource.get() as SettingsConfigLocalDataSourceImpl)
        // Dns.SYSTEM resolves host names through the platform resolver, the same choice made for
        // the OkHttpClient in id 3.
        17 -> SettingsConfigRemoteDataSourceImpl(injector.apiService.get() as ApiService,
            injector.ioDispatcher.get() as IoDispatcher, Dns.SYSTEM)
        18 -> SettingsConfigLocalDataSourceImpl()
        19 -> SettingsUseCaseImpl(injector.settingsConfigRepository.get()
            as SettingsConfigRepositoryImpl)
        20 -> {
          injector.connectionStatusRepository.get() as ConnectionStatusRepositoryImpl
          ConnectionStatusUseCaseImpl()
        }
        21 -> {
          injector.connectionStatusRemoteDataSource.get() as ConnectionStatusRemoteDataSourceImpl
          ConnectionStatusRepositoryImpl()
        }
        22 -> ConnectionStatusRemoteDataSourceImpl(injector.apiService.get() as ApiService)
        23 -> {
          injector.settingsConfigRepository.get() as SettingsConfigRepositoryImpl
          AppSettingsUseCaseImpl()
        }
        24 -> {
          injector.locationRepository.get() as OperatorRepositoryV2Impl
          LocationUseCaseImpl()
        }
        25 -> {
          injector.operatorRemoteDataSourceV2.get() as OperatorRemoteDataSourceV2Impl
          injector.operatorLocalDataSourceV2.get() as OperatorLocalDataSourceV2Impl
          OperatorRepositoryV2Impl()
        }
        26 -> OperatorRemoteDataSourceV2Impl(injector.apiService.get() as ApiService,
            injector.ioDispatcher.get() as IoDispatcher, Dns.SYSTEM)
        27 -> OperatorLocalDataSourceV2Impl()
        else -> throw AssertionError(id)
      }
      else -> when (id) {
        // Each view model branch first resolves the Application from the application context, and
        // the null check stops a null application from reaching the constructor.
        0 -> {
          val application = Contexts.getApplication(injector.applicationContextModule.applicationContext)
          Preconditions.checkNotNullFromProvides(application)
          // MainViewModel receives its repository and use cases from the same injector providers
          // that SplashViewModel uses for serverRepository, settingsConfigUseCase and
          // settingsUseCase.
          MainViewModel(application, injector.serverRepository.get()
              as ServerRepositoryImpl, injector.getOperatorsListUseCase.get() as
              GetOperatorsListUseCaseImpl, injector.fcmUseCase.get() as FcmUseCaseImpl,
              injector.settingsConfigUseCase.get() as SettingsConfigUseCaseImpl,
              injector.settingsUseCase.get() as SettingsUseCaseImpl,
              injector.connectionStatusUseCase.get() as ConnectionStatusUseCaseImpl)
        }
        1 -> {
          val application = Contexts.getApplication(injector.applicationContextModule.applicationContext)
          Preconditions.checkNotNullFromProvides(application)
          injector.getOperatorsListUseCase.get() as GetOperatorsListUseCaseImpl
          ServerViewModel(application)
        }
        2 -> {
          val application = Contexts.getApplication(injector.applicationContextModule.applicationContext)
          Preconditions.checkNotNullFromProvides(application)
          // The location use case passed here is the binding at group 0 id 24, built alongside the
          // V2 operator repository.
          SplashViewModel(application, injector.serverRepository.get()
              as ServerRepositoryImpl, injector.appSettingsUseCase.get() as
              AppSettingsUseCaseImpl, injector.locationUseCase.get() as LocationUseCaseImpl,
              injector.settingsConfigUseCase.get() as SettingsConfigUseCaseImpl,
              injector.settingsUseCase.get() as SettingsUseCaseImpl)
        }
        else -> throw AssertionError(id)
      }
    }
    // Because T is erased, this cast does not check anything at runtime; a provider whose id does
    // not match the type the caller expects only fails, with ClassCastException, where the caller
    // uses the result.
    return result as T
  }
}
