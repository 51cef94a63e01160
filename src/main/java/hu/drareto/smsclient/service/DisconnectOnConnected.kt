/*
 * Forwards every KFunction2 call to the receiver's bound smsServerOnConnected method.
 */
package hu.drareto.smsclient.service

import kotlin.reflect.KFunction2

internal class DisconnectOnConnected(receiver: SmsServerService) :
    KFunction2<Any, Unit, Unit> by receiver::smsServerOnConnected
