/*
 * Enumerates the related-content categories a module may declare, each carrying its raw string.
 */
package com.melrorio.android.iotconsole.entities.extended_module

enum class RelatedContentKey(var rawValue: String) {
    AccountPackage("AccountPackage"),
    HelpCenter("HelpCenter"),
    Documents("Documents");

    companion object{
        /**
         * Matching is exact and case-sensitive, so any other string, such as "documents", gives
         * null.
         */
        fun fromRaw(rawValue:String):RelatedContentKey?{
            return when(rawValue){
                "AccountPackage"->RelatedContentKey.AccountPackage
                "HelpCenter"->RelatedContentKey.HelpCenter
                "Documents"->RelatedContentKey.Documents
                else->null
            }
        }
    }
}
