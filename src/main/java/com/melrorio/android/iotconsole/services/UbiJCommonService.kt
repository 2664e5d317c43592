/*
 * Subclasses JPush's JCommonService, adding and overriding nothing.
 */
package com.melrorio.android.iotconsole.services

import cn.jpush.android.service.JCommonService

class UbiJCommonService: JCommonService() {
}
