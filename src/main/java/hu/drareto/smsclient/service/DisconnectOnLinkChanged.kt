/*
 * Forwards (sender, nullable String) calls to the receiver's bound smsServerOnLinkChanged method.
 */
package hu.drareto.smsclient.service

import kotlin.reflect.KFunction2

internal class DisconnectOnLinkChanged(receiver: SmsServerService) :
    KFunction2<Any, String?, Unit> by receiver::smsServerOnLinkChanged
