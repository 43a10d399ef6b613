package bundle

import android.os.Bundle

object BundleFactory {
    /** Takes key, value, key, value, ... and puts each pair as a string. */
    fun create(vararg keysAndValues: String): Bundle {
        val bundle = Bundle()
        for (i in 0 until keysAndValues.size - 1 step 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1])
        return bundle
    }
}
