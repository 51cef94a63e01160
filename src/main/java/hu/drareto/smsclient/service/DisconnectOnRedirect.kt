/*
 * Forwards each (sender, PduJsonRedirect) call through KFunction2 delegation to the receiver's
 * bound smsServerOnRedirect method.
 */
package hu.drareto.smsclient.service

import hu.drareto.smsclient.service.protocol.transaction.pdu.PduJsonRedirect
import kotlin.reflect.KFunction2

internal class DisconnectOnRedirect(receiver: SmsServerService) :
    KFunction2<Any, PduJsonRedirect, Unit> by receiver::smsServerOnRedirect
