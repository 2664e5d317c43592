/*
 * Holds one eagerly created shared instance and exposes the stored token, with an empty string
 * when none is saved.
 */
package com.melrorio.android.iotconsole.services.remote

import com.melrorio.android.iotconsole.services.UbiLocalStorageService

class UbiRemoteService {

    companion object {
        private val instance = UbiRemoteService()
        val singleton: UbiRemoteService
            get() = instance

        /**
         * Local storage is read on every access, so a newly stored token is seen at once.
         */
        val TOKEN: String
            get() {
                return UbiLocalStorageService.singleton
                    .get(UbiLocalStorageService.LocalStorageKey.TOKEN) ?: ""
            }
    }

}
