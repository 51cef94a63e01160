/*
 * Forwards each (sender, SmsTrafficData) call through KFunction2 delegation to the receiver's
 * bound smsServerOnSmsTrafficDataUpdated method.
 */
package hu.drareto.smsclient.service

import hu.drareto.smsclient.service.pojo.SmsTrafficData
import kotlin.reflect.KFunction2

internal class DisconnectOnTrafficDataUpdated(receiver: SmsServerService) :
    KFunction2<Any, SmsTrafficData, Unit> by receiver::smsServerOnSmsTrafficDataUpdated
