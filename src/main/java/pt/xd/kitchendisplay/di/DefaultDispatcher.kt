/*
 * Hilt qualifier that selects the Dispatchers.Default binding from DispatchersModule.
 */
package pt.xd.kitchendisplay.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class DefaultDispatcher
