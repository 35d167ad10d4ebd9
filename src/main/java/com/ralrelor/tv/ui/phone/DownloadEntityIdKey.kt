package com.ralrelor.tv.ui.phone

import com.ralrelor.tv.core.data.db.DownloadEntity

/** Stable key identity for download rows. */
private object DownloadEntityIdKey : (DownloadEntity) -> Int {
    /**
     * Keying by id lets row state follow its row across reorders.
     */
    override fun invoke(entity: DownloadEntity): Int = entity.id
}
