/*
 * Draws one row of a category reorder list, showing the category name with buttons that move it up
 * or down. The name comes from the items list captured at construction. The moves edit the shared
 * draft state, which is read again on each click. Each move copies the draft list, shifts one
 * entry by one place and writes the copy back. The divider after the row separates it from the
 * next row.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal class ReorderGroupsItemContent(
    private val items: List<LiveCategoryEntity>,
    private val draftState: MutableState<List<LiveCategoryEntity>>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The label is read from the captured items, but the moves below act on draftState.value
        // at the same index. These stay in step only while both lists have the same order.
        val cat = items[index]
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = cat.category_name,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 12.dp),
            )
            IconButton(
                onClick = {
                    if (index > 0) {
                        // A copy is edited and then assigned, so the state gets a new list value,
                        // and readers of it recompose.
                        val drafts =
                            draftState.value.toMutableList()
                        // For example, with index 2, removeAt takes the entry out, and add puts it
                        // back at 1. This swaps it with the entry that was above it.
                        drafts.add(index - 1, drafts.removeAt(index))
                        draftState.value = drafts
                    }
                },
                enabled = index > 0,
            ) {
                // The first row cannot move up, so the button is disabled at index 0 and the click
                // handler checks the bound again.
                Icon(Icons.Default.ArrowUpward, contentDescription = "Move up")
            }
            IconButton(
                onClick = {
                    if (index <
                        draftState.value.size - 1
                    ) {
                        val drafts =
                            draftState.value.toMutableList()
                        // The last index is size - 1, so on a list of 5 entries, rows 0 to 3 can
                        // move down and row 4 cannot.
                        drafts.add(index + 1, drafts.removeAt(index))
                        draftState.value = drafts
                    }
                },
                enabled =
                    index < draftState.value.size - 1,
            ) {
                Icon(Icons.Default.ArrowDownward, contentDescription = "Move down")
            }
        }
        // The divider is emitted outside the Row, so it spans under the whole row.
        HorizontalDivider()
    }
}
