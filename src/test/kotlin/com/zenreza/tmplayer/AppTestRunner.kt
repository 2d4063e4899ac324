package com.zenreza.tmplayer

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/** Loads libtorrent4j (and so its JNI library) once, in the JVM's class loader, instead of once
 *  per Robolectric sandbox: a second System.load in another sandbox would fail. */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("org.libtorrent4j")
            .build()
}
