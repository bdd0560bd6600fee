package com.ixbenix.flagmile

import android.os.Handler
import android.os.Looper

/** Handler for posting work to the main thread. */
internal val main = Handler(Looper.getMainLooper())
