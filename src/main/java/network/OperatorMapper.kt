package network

/** Handed to OperatorRemoteDataSourceImpl. */
class OperatorMapper
