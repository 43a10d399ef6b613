package p3

typealias m_2 = com.google.gson.Gson
