/*
 * Exposes the badge repository from the application's Hilt singleton graph, for code such as
 * composables that Hilt does not inject.
 */
package pt.xd.kitchendisplay.presentation.utils

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import pt.xd.kitchendisplay.data.repository.DirectAnulationBadgeRepository

@EntryPoint
@InstallIn(SingletonComponent::class)
interface DirectAnulationBadgeEntryPoint {
    fun directAnulationBadgeRepository(): DirectAnulationBadgeRepository
}
