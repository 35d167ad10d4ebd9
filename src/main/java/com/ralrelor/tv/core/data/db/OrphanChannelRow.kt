package com.ralrelor.tv.core.data.db

/** Channel id paired with its (optional) EPG source id. */
data class OrphanChannelRow(val channel_id: String, val source_id: String?)
