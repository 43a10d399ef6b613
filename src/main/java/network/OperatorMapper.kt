package network

/** Handed to OperatorRemoteDataSourceImpl (variant 10). */
class OperatorMapper(private val variant: Int)
