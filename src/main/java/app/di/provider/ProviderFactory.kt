@file:Suppress("DEPRECATION_ERROR")

package app.di.provider

import api.ApiService
import api.HeaderInterceptor
import com.selrabex.jimbo2023.app.ui.home.MainViewModel
import com.selrabex.jimbo2023.app.ui.servers.ServerViewModel
import com.selrabex.jimbo2023.app.ui.splash.SplashViewModel
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import dispatcher.IoDispatcher
import interceptor.CacheInterceptor
import interceptor.ConnectivityInterceptor
import local.OperatorLocalDataSourceImpl
import local.OperatorLocalDataSourceV2Impl
import network.ProxyDns as DnsResolver
import network.OperatorMapper
import network.ProxyDns
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import remote.ConnectionStatusRemoteDataSourceImpl
import remote.FcmLocalDataSourceImpl
import remote.FcmRemoteDataSourceImpl
import remote.OperatorRemoteDataSourceImpl
import remote.OperatorRemoteDataSourceV2Impl
import remote.SettingsConfigLocalDataSourceImpl
import remote.SettingsConfigRemoteDataSourceImpl
import repository.ConnectionStatusRepositoryImpl
import repository.FcmRepositoryImpl
import repository.OperatorRepositoryImpl
import repository.OperatorRepositoryV2Impl
import repository.ServerRepositoryImpl
import repository.SettingsConfigRepositoryImpl
import storage.AppContainer
import usecase.AppSettingsUseCaseImpl
import usecase.ConnectionStatusUseCaseImpl
import usecase.FcmUseCaseImpl
import usecase.GetOperatorsListUseCaseImpl
import usecase.LocationUseCaseImpl
import usecase.SettingsConfigUseCaseImpl
import usecase.SettingsUseCaseImpl
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.concurrent.TimeUnit

/**
 * The binding is chosen by group and id. Each get() builds a new object; nothing here caches it.
 */
class ProviderFactory<T>(
  val injector: SingletonComponent,
  val id: Int,
  val group: Int,
) : r4.b_2<T> {
  @Suppress("UNCHECKED_CAST")
  override fun `get`(): T {
    // group 0 builds the singleton bindings, any other group builds the view models
    val result1: Any = when (group) {
      0 -> when (id) {
        0 -> {
          val apiService = injector.apiService.get() as ApiService
          val context = injector.appContainer.a
          android.support.v4.media.session.f_2.h(context)
          ServerRepositoryImpl(apiService, context)
        }
        1 -> {
          val retrofit = injector.retrofit.get() as o6.U_2
          if (!ApiService::class.java.isInterface) {
            throw IllegalArgumentException("API declarations must be interfaces.")
          }
          val pending = ArrayDeque<Class<*>>(1)
          pending.add(ApiService::class.java)
          // This walks ApiService and all inherited interfaces breadth-first. A generic interface
          // anywhere in that tree is rejected, and the message names ApiService when the offender
          // is a parent.
          while (!pending.isEmpty()) {
            val candidate = pending.removeFirst()
            if (candidate.typeParameters.size != 0) {
              val message = StringBuilder("Type parameters are unsupported on ")
              message.append(candidate.name)
              if (candidate != ApiService::class.java) {
                message.append(" which is an interface of ")
                message.append(ApiService::class.java.name)
              }
              throw IllegalArgumentException(message.toString())
            }
            Collections.addAll(pending, *candidate.interfaces)
          }
          // When retrofit.g is set, every eligible method is passed to b() here, so it runs once
          // per method when this object is built rather than on first call.
          if (retrofit.g) {
            val platform = o6.M.c
            for (method in ApiService::class.java.declaredMethods) {
              // Default methods are skipped only when platform.a is set. Static methods are always
              // skipped.
              if ((!platform.a || !method.isDefault) && !Modifier.isStatic(method.modifiers)) {
                retrofit.b(method)
              }
            }
          }
          // Every call on the returned ApiService goes through an o6.T_2 handler that holds this
          // retrofit instance.
          val service = Proxy.newProxyInstance(ApiService::class.java.classLoader,
              arrayOf<Class<*>>(ApiService::class.java), o6.T_2(retrofit))
          service as ApiService
        }
        2 -> {
          val okHttpClient = injector.okHttpClient.get() as OkHttpClient
          val baseUrl = injector.baseUrl.get() as String
          val platform = o6.M.c
          val converterFactories = ArrayList<Any>()
          val callAdapterFactories = ArrayList<Any>()
          val url = HttpUrl.get(baseUrl)
          Objects.requireNonNull(url, "baseUrl == null")
          val pathSegments = url.pathSegments()
          // The last path segment is empty only when the URL ends in "/": a path of "/api/" gives
          // ["api", ""] and passes, "/api" gives ["api"] and throws. A bare host has path "/" and
          // also passes.
          if ("" != pathSegments[pathSegments.size - 1]) {
            throw IllegalArgumentException("baseUrl must end in /: $url")
          }
          converterFactories.add(q6.a_2(p3.m_2()))
          callAdapterFactories.add(p6.e_2())
          val callbackExecutor = platform.a()
          val allAdapterFactories = ArrayList<Any>(callAdapterFactories)
          val defaultAdapterFactory = o6.n_2(callbackExecutor)
          val extraCount = if (platform.a) 1 else 0
          // Added adapter factories stay ahead of the defaults. When platform.a is set, o6.j_2.a
          // goes before the default factory.
          allAdapterFactories.addAll(if (extraCount != 0)
            Arrays.asList<o6.d_2>(o6.j_2.a, defaultAdapterFactory)
          else Collections.singletonList<Any>(defaultAdapterFactory))
          // This only presizes the list: one built-in converter, the added converters, and one
          // more when platform.a is set. With one added converter that is 1 + 1 + 1 = 3.
          val converterCount = converterFactories.size + 1 + extraCount
          val allConverterFactories = ArrayList<Any>(converterCount)
          val builtInConverters = o6.b_2()
          builtInConverters.a = true
          // Order sets priority: the built-in converter always comes first, the added converters
          // next, and the platform converter last.
          allConverterFactories.add(builtInConverters)
          allConverterFactories.addAll(converterFactories)
          allConverterFactories.addAll(if (extraCount != 0)
            Collections.singletonList<Any>(o6.y_2.a)
          else Collections.emptyList<Any>())
          val converters = Collections.unmodifiableList(allConverterFactories) as List<Nothing>
          val adapters = Collections.unmodifiableList(allAdapterFactories) as List<Nothing>
          o6.U_2(okHttpClient, url, converters, adapters, callbackExecutor)
        }
        3 -> {
          val cache = injector.cache.get() as Cache
          val builder = OkHttpClient.Builder()
          // OkHttp runs application interceptors in the order they are added, so requests pass
          // CacheInterceptor, then ConnectivityInterceptor, then HeaderInterceptor.
          builder.cache(cache).connectTimeout(30L, TimeUnit.SECONDS).dns(DnsResolver(9))
              .addInterceptor(CacheInterceptor()).addInterceptor(ConnectivityInterceptor())
              .addInterceptor(HeaderInterceptor())
          val client = builder.build()
          android.support.v4.media.session.f_2.h(client)
          client
        }
        4 -> {
          val context = injector.appContainer.a
          android.support.v4.media.session.f_2.h(context)
          // Mode 0 is Context.MODE_PRIVATE, so the cache directory is readable only by this app.
          val dir = context.getDir("imevpn_okhttp_cache", 0)!!
          // 1073741824 bytes is 1024^3, or 1 GiB.
          Cache(dir, 1073741824L)
        }
        5 -> {
          // accessed before the base URL is read
          AppContainer.preferenceStore
          // This throws NullPointerException when no base URL is stored.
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
            injector.ioDispatcher.get() as IoDispatcher, OperatorMapper(10))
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
        17 -> SettingsConfigRemoteDataSourceImpl(injector.apiService.get() as ApiService,
            injector.ioDispatcher.get() as IoDispatcher, ProxyDns(10))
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
            injector.ioDispatcher.get() as IoDispatcher, DnsResolver(10))
        27 -> OperatorLocalDataSourceV2Impl()
        else -> throw AssertionError(id)
      }
      else -> when (id) {
        0 -> {
          // The Application is taken from the container's context and passed to each view model.
          val application = D3.f_2.p(injector.appContainer.a)
          android.support.v4.media.session.f_2.h(application)
          MainViewModel(application, injector.serverRepository.get()
              as ServerRepositoryImpl, injector.getOperatorsListUseCase.get() as
              GetOperatorsListUseCaseImpl, injector.fcmUseCase.get() as FcmUseCaseImpl,
              injector.settingsConfigUseCase.get() as SettingsConfigUseCaseImpl,
              injector.settingsUseCase.get() as SettingsUseCaseImpl,
              injector.connectionStatusUseCase.get() as ConnectionStatusUseCaseImpl)
        }
        1 -> {
          val application = D3.f_2.p(injector.appContainer.a)
          android.support.v4.media.session.f_2.h(application)
          injector.getOperatorsListUseCase.get() as GetOperatorsListUseCaseImpl
          ServerViewModel(application)
        }
        2 -> {
          val application = D3.f_2.p(injector.appContainer.a)
          android.support.v4.media.session.f_2.h(application)
          SplashViewModel(application, injector.serverRepository.get()
              as ServerRepositoryImpl, injector.appSettingsUseCase.get() as
              AppSettingsUseCaseImpl, injector.locationUseCase.get() as LocationUseCaseImpl,
              injector.settingsConfigUseCase.get() as SettingsConfigUseCaseImpl,
              injector.settingsUseCase.get() as SettingsUseCaseImpl)
        }
        else -> throw AssertionError(id)
      }
    }
    // Because T is erased, a wrong T for this group and id fails with ClassCastException at the
    // caller, not here.
    return result1 as T
  }
}
