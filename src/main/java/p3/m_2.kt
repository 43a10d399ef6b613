package p3

/** Gson, by the name ProviderFactory uses. */
typealias m_2 = com.google.gson.Gson
