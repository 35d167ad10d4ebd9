package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.DownloadEntity

/** Stable key identity for download rows. */
internal object DownloadEntityIdKey : (DownloadEntity) -> String {
    /**
     * Keying by id lets row state follow its row across reorders.
     */
    override fun invoke(entity: DownloadEntity): String = entity.id
}
