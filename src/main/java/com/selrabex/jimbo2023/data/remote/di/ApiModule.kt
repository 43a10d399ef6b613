package com.selrabex.jimbo2023.data.remote.di

import android.util.Base64
import java.io.File

object ApiModule {
    /**
     * Value of the "qwer" request header: the install id kept in the lock file (written with
     * [uuid] on first use), Base64-encoded.
     */
    @JvmStatic
    fun doENC(uuid: String, lockFilePath: String): String {
        val lockFile = File(lockFilePath)
        if (!lockFile.exists()) lockFile.writeText(uuid)
        return Base64.encodeToString(lockFile.readText().toByteArray(), Base64.NO_WRAP)
    }
}
