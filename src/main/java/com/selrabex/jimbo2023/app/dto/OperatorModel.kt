package com.selrabex.jimbo2023.app.dto

// One operator of the stored OPERATORS_JSON list; ServerActivity shows one tab per operator with countries.
data class OperatorModel(
    val name: String = "",
    val countries: List<LocationModel> = emptyList()
)
