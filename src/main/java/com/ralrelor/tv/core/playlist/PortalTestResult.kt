package com.ralrelor.tv.core.playlist

/** Outcome of a portal test: HTTP code if any, success flag and message. */
data class PortalTestResult(val httpCode: Int?, val ok: Boolean, val message: String)
