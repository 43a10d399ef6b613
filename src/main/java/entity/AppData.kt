package entity

import com.selrabex.jimbo2023.app.dto.OperatorModel

/**
 * The decrypted app data. [smartProfiles] are encrypted V2Ray configs; [operators] are stored as
 * OPERATORS_JSON.
 */
data class AppData(
    val settings: Settings? = null,
    val smartProfiles: List<String>? = null,
    val operators: List<OperatorModel>? = null,
)
