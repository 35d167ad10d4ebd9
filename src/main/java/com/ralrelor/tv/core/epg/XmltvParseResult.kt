package com.ralrelor.tv.core.epg

import com.ralrelor.tv.core.data.db.EpgChannelEntity
import com.ralrelor.tv.core.data.db.EpgProgramEntity

/** Channel index + programmes from a pass over one XMLTV file. */
data class XmltvParseResult(
    val channels: List<EpgChannelEntity>,
    val programmes: List<EpgProgramEntity>,
    /** True when programmes starting after the parse cap were left out. */
    val cutAtCap: Boolean = false,
)
