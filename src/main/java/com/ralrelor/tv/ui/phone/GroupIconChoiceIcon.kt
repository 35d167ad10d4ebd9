package com.ralrelor.tv.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.ralrelor.tv.core.settings.GroupIcons

/**
 * Button content for a single group icon choice: shows the choice's icon text.
 */
internal class GroupIconChoiceIcon(private val choice: GroupIcons.Choice) {
    /**
     * Declared as a RowScope extension, so it can only be invoked inside row-scoped content, like
     * button content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(text = choice.icon, fontSize = 22.sp)
    }
}
