/*
 * Suspends while a snackbar confirms a copy, naming the target category by its category_name
 * field.
 */
package com.ralrelor.tv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.ralrelor.tv.core.data.db.LiveCategoryEntity

internal suspend fun showCopiedSnackbar(
    snackbar: SnackbarHostState,
    category: LiveCategoryEntity,
) {
    snackbar.showSnackbar("Copied to ${category.category_name}.")
}
