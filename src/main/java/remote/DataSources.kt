package remote

import api.ApiService
import dispatcher.IoDispatcher
import network.OperatorMapper
import network.ProxyDns

class OperatorRemoteDataSourceImpl(apiService: ApiService, ioDispatcher: IoDispatcher, mapper: OperatorMapper)

class OperatorRemoteDataSourceV2Impl(apiService: ApiService, ioDispatcher: IoDispatcher, dnsResolver: ProxyDns)

class FcmRemoteDataSourceImpl(apiService: ApiService)

class FcmLocalDataSourceImpl

class SettingsConfigRemoteDataSourceImpl(apiService: ApiService, ioDispatcher: IoDispatcher, proxyDns: ProxyDns)

class SettingsConfigLocalDataSourceImpl

class ConnectionStatusRemoteDataSourceImpl(apiService: ApiService)
