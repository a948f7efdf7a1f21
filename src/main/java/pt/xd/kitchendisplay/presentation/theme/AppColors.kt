package pt.xd.kitchendisplay.presentation.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta Global de Cores do Sistema
 */
data class AppColors(
    // Card Colors
    val cardBackground: Color,
    val contentBackground: Color,
    val headerColor: Color,
    val contentText: Color,
    
    val transferColor: Color,
    val cancellationColor: Color,
    val primaryText: Color,
    val secondaryText: Color,
    
    val pendingColor: Color,
    val inProgressColor: Color,
    val readyColor: Color,
    val transferStatusColor: Color,
    
    // Production Steps
    val productionStepPending: Color,
    val productionStepPrePreparation: Color,
    val productionStepInPreparation: Color,
    val productionStepCompleted: Color,
    
    // Step Header
    val stepHeaderText: Color,
    val stepHeaderBadgeBackground: Color,
    val stepHeaderBadgeText: Color,
    
    // Article Time
    val articleTimeGreen: Color,
    val articleTimeYellow: Color,
    val articleTimeRed: Color,
    
    // Buttons
    val buttonCancelText: Color,
    val buttonSaveText: Color,
    val buttonResetText: Color,
    
    val contrastTextOnColor: Color,
    val uncheckedCardBackground: Color,
    val itemTextError: Color,
    val itemTextTertiary: Color,
    val itemTextPrimary: Color,
    val itemTextDefault: Color,
    
    // Notification
    val notificationTransferHeader: Color,
    val notificationVoidHeader: Color,
    val notificationBackground: Color,
    val notificationOverlayBackground: Color,
    val notificationText: Color,
    val notificationSecondaryText: Color,
    val notificationConfirmButton: Color,
    val notificationConfirmButtonText: Color,
    
    // Support Log Colors
    val supportLogBackground: Color,
    val supportLogText: Color,
    val supportLogStatusText: Color,
    val supportLogScrollbarTrack: Color,
    val supportLogScrollbarThumb: Color
)
