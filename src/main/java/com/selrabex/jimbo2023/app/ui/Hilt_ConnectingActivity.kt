/*
 * Abstract AppCompatActivity base that adds no behaviour of its own.
 */
package com.selrabex.jimbo2023.app.ui

import androidx.appcompat.app.AppCompatActivity

abstract class Hilt_ConnectingActivity : AppCompatActivity()
