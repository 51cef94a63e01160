/*
 * Wraps a value so it is delivered only once: contentIfNotHandled returns it on the first read and
 * null after that, while peekContent always returns it.
 */
package hu.drareto.smsclient.utils

@Suppress("MemberVisibilityCanBePrivate", "unused")
class GuiEvent<out T>(private val content: T) {
    var hasBeenHandled: Boolean = false
        private set
    
    val contentIfNotHandled : T? get() {
        if (hasBeenHandled) {
            return null
        }
        hasBeenHandled = true
        return content
    }
    
    fun peekContent() : T = content
}
