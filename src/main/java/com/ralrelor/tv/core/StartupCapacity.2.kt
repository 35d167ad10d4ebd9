package com.ralrelor.tv.core

/**
 * Callers must handle UNKNOWN separately, since it is neither AVAILABLE nor FULL.
 */
enum class StartupCapacity { AVAILABLE, FULL, UNKNOWN }
