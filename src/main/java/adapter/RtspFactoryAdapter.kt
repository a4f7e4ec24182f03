package adapter

import factories.MediaSourceFactory
import sources.MediaSourceBase

/**
 * Supplies a factory of [factoryClass] built with no arguments.
 */
class RtspFactoryAdapter(
    val kind: Int,
    val factoryClass: Class<out MediaSourceBase>
) : MediaSourceFactory {
    override fun get(): MediaSourceBase = factoryClass.getConstructor().newInstance()
}
