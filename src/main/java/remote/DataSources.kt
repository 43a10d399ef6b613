/*
 * Declares the remote data sources and what each is built from: ApiService, plus IoDispatcher, Dns
 * or OperatorMapper as listed.
 */
package remote

import api.ApiService
import dispatcher.IoDispatcher
import network.OperatorMapper
import okhttp3.Dns

class OperatorRemoteDataSourceImpl(apiService: ApiService, ioDispatcher: IoDispatcher, mapper: OperatorMapper)

class OperatorRemoteDataSourceV2Impl(apiService: ApiService, ioDispatcher: IoDispatcher, dns: Dns)

class FcmRemoteDataSourceImpl(apiService: ApiService)

class SettingsConfigRemoteDataSourceImpl(apiService: ApiService, ioDispatcher: IoDispatcher, dns: Dns)

class ConnectionStatusRemoteDataSourceImpl(apiService: ApiService)
