package com.ralrelor.tv.core.lansetup

/** Kind of link a local address rides on. */
enum class LanLink { WIFI, ETHERNET, OTHER }
