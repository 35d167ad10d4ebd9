/*
 * Builds the Compose screens for browsing media-server integrations: provider headings, server
 * subheadings and clickable library rows, plus an adaptive poster grid for catalog items. The rows
 * come either appended to a caller's lazy list or in their own column, and both walk groups, then
 * servers, then libraries in the same order. A tapped library reports its connection id, name,
 * library id and provider through onLibrary. The grid takes its item keys, content types and cell
 * content from ItemKeyFunction, ItemContentTypeFunction and PosterGridItemContent.
 */
package com.ralrelor.tv.ui.mediaserver

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.mediaserver.MediaBrowseLibrary
import com.ralrelor.tv.core.mediaserver.MediaBrowseProvider
import com.ralrelor.tv.core.mediaserver.MediaCatalogItem

/** Provider → server → library rows; tapping a library calls [onLibrary]. */
fun LazyListScope.integrationSourceRows(
    groups: List<MediaBrowseProvider>,
    onLibrary: (connectionId: String, name: String, libraryKey: String, kind: String) -> Unit,
) {
    for (group in groups) {
        // These items share a list the caller owns, and lazy-list keys must be unique across it,
        // so every key here starts with "integration-".
        item(key = "integration-provider-${group.provider}") {
            Text(
                group.label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
            )
        }
        for (server in group.servers) {
            // The server key also carries the provider, so one connectionId listed under two
            // providers still gets two distinct keys.
            item(key = "integration-server-${server.connectionId}-${group.provider}") {
                Text(
                    server.name,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
                )
            }
            items(
                server.libraries,
                key = { library: MediaBrowseLibrary -> "integration-library-${library.connectionId}-${library.libraryId}-${group.provider}" },
            ) { library: MediaBrowseLibrary ->
                ListItem(
                    headlineContent = { Text(library.name) },
                    supportingContent = { Text(group.label) },
                    modifier = Modifier.clickable {
                        // library.libraryId fills the libraryKey parameter, and library.provider,
                        // not group.provider, fills kind.
                        onLibrary(library.connectionId, library.name, library.libraryId, library.provider)
                    },
                )
                // The divider sits inside each library item, so every library row, including a
                // server's last, ends with its own divider.
                HorizontalDivider()
            }
        }
    }
}

/** Poster grid for integration catalog items; shows a loading or empty message when there are none. */
@Composable
fun IntegrationPosterGrid(
    items: List<MediaCatalogItem>,
    loading: Boolean,
    emptyMessage: String,
    onOpen: (MediaCatalogItem) -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: ((MediaCatalogItem) -> Unit)? = null,
) {
    // With no items the grid is never composed, and loading only picks the message; once items
    // exist, loading has no effect.
    if (items.isEmpty()) {
        Text(
            if (loading) "Loading…" else emptyMessage,
            modifier = modifier.padding(24.dp),
        )
        return
    }

    // Adaptive fits as many cells of at least 140dp as the width allows. For example, 600dp less
    // 24dp of padding leaves 576dp, which holds 3 columns, because a fourth would need 4×140 +
    // 3×12 = 596dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The grid is keyed by ItemKeyFunction with RemoteIdKey. PosterGridItemContent returns a
        // function that is called with the grid item scope and the cell index.
        items(
            count = items.size,
            key = ItemKeyFunction(RemoteIdKey, items),
            contentType = ItemContentTypeFunction(NoContentType, items),
        ) { index -> PosterGridItemContent(items, onOpen, onLongPress)(this, index) }
    }
}

/**
 * All connected sources in one column so the user picks server + library in one pane.
 * Rows use stable keys rather than positions.
 */
@Composable
fun IntegrationSourceColumn(
    groups: List<MediaBrowseProvider>,
    onLibrary: (connectionId: String, name: String, libraryKey: String, kind: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This version owns its LazyColumn, so its keys drop the "integration-" prefix and the
    // provider suffix that the row builder uses.
    LazyColumn(modifier = modifier.fillMaxWidth()) {
        for (group in groups) {
            item(key = "provider-${group.provider}") {
                Text(
                    group.label,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
                )
            }
            for (server in group.servers) {
                // This server key is built from connectionId alone.
                item(key = "server-${server.connectionId}") {
                    Text(
                        server.name,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
                    )
                }
                items(
                    server.libraries,
                    key = { library: MediaBrowseLibrary -> "library-${library.connectionId}-${library.libraryId}" },
                ) { library: MediaBrowseLibrary ->
                    ListItem(
                        headlineContent = { Text(library.name) },
                        modifier = Modifier.clickable {
                            // Unlike the row builder, this row shows no provider label, but it
                            // sends onLibrary the same four values.
                            onLibrary(library.connectionId, library.name, library.libraryId, library.provider)
                        },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
