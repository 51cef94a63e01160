package hu.drareto.smsclient.service.log

import java.util.concurrent.ConcurrentHashMap

/**
 * Names a log. Sources with the same name are equal, so they can be used as map keys.
 */
data class OzLogSource(val name: String) {

    companion object {

        private val sources = ConcurrentHashMap<String, OzLogSource>()

        fun getOrCreate(name: String): OzLogSource {
            return sources.getOrPut(name) { OzLogSource(name) }
        }
    }
}
