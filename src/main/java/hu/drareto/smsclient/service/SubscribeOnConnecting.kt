/*
 * Forwards every KFunction2 call to the receiver's bound smsServerOnConnecting method.
 */
package hu.drareto.smsclient.service

import kotlin.reflect.KFunction2

internal class SubscribeOnConnecting(receiver: SmsServerService) :
    KFunction2<Any, Unit, Unit> by receiver::smsServerOnConnecting
