/*
 * Maps an interface's Class to the single provider registered for it. Registering the same
 * interface again replaces the earlier provider. getProvider returns null for one never registered
 * and leaves the cast to the caller.
 */
package com.galvivo.plugin

/** The plug-ins' providers, registered by the Application under their interface. */
class ComponentManager private constructor() {
    private val providers = HashMap<Class<*>, Any>()

    fun <T : Any> register(type: Class<T>, provider: T) {
        providers[type] = provider
    }

    fun getProvider(type: Class<*>): Any? = providers[type]

    companion object {
        private val instance = ComponentManager()
        @JvmStatic fun getInstance() = instance
    }
}
