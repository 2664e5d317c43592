package com.melrorio.android.iotconsole.services.device_bluetooth

/*
 * Return true if the data block carries an error
 * */
class WriteResponseFilter {
    suspend operator fun invoke(dataBlock: PeripheralDataBlock): Boolean {
        // Error blocks keep waiting. The first block without an error ends it.
        return dataBlock.error != null
    }
}
