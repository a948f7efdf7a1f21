/*
 * Lets code that Hilt does not inject fetch the transfer repository, confirm-transfer use case and
 * preferences source from the application-wide component.
 */
package pt.xd.kitchendisplay.presentation.utils

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import pt.xd.kitchendisplay.data.local.PreferencesDataSource
import pt.xd.kitchendisplay.data.repository.TransferConfirmationRepository
import pt.xd.kitchendisplay.domain.usecase.ConfirmTransferUseCase

/**
 * Because it is installed in SingletonComponent, lookups go through the application context.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface TransferConfirmationEntryPoint {
    fun transferConfirmationRepository(): TransferConfirmationRepository
    fun confirmTransferUseCase(): ConfirmTransferUseCase
    fun preferencesDataSource(): PreferencesDataSource
}
