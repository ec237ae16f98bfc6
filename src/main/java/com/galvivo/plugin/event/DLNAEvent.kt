package com.galvivo.plugin.event

/** From the cast plug-in: action 0 casting started, 2 casting ended. */
class DLNAEvent(@JvmField val action: Int)
