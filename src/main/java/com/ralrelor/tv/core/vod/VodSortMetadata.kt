package com.ralrelor.tv.core.vod

/** Values used when sorting VoD items: release date as an epoch-day and rating, either possibly missing. */
data class VodSortMetadata(val releaseEpochDay: Long?, val rating: Double?)
