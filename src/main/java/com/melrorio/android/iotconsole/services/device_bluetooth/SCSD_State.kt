/*
 * Lists scan, connect and request steps, each with a done state, then Finished.
 */
package com.melrorio.android.iotconsole.services.device_bluetooth

enum class SCSD_State
{
    Scan, Scanned,
    Connect, Connected,
    Request, Requested,
    Finished;


    var toString: String = ""


    init
    {
        toString = toString()
    }


}
