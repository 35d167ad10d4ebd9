/*
 * Shows a media browse provider's label as a medium title with padding, as a header item in a lazy
 * list.
 */
package com.ralrelor.tv.ui.mediaserver

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrelor.tv.core.mediaserver.MediaBrowseProvider

/**
 * Header item of a source column showing the provider's label.
 */
internal class ProviderLabelContent(
    private val provider: MediaBrowseProvider,
) {
    /**
     * columnScope is not used; only provider.label is read.
     */
    @Composable
    operator fun invoke(columnScope: LazyItemScope) {
        Text(
            provider.label,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp),
        )
    }
}
