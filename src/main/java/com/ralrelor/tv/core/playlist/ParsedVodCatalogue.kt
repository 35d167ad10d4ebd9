package com.ralrelor.tv.core.playlist

import com.ralrelor.tv.core.xtream.SeriesItemDto
import com.ralrelor.tv.core.xtream.VodCategoryDto
import com.ralrelor.tv.core.xtream.VodStreamDto

/** A parsed VOD catalogue: categories, movies and series. */
data class ParsedVodCatalogue(
    val categories: List<VodCategoryDto>,
    val movies: List<VodStreamDto>,
    val series: List<SeriesItemDto>,
)
