package com.selrabex.jimbo2023.app.ui

import androidx.appcompat.app.AppCompatActivity

/** ConnectingActivity's base; the screen has no view model. */
abstract class Hilt_ConnectingActivity : AppCompatActivity()
