package pt.xd.kitchendisplay.entities

import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * Extensão para MobileKitchenOrder fornecer propriedade productionStep
 */
var MobileKitchenOrder.productionStep: Int?
    get() {
        // Se o status é 1, é sempre passo 3
        return if (status == 1) {
            // Status 1 overrides both the stored stage and the manager.
            3
        } else {
            // Se tem kdProductionStageId definido, usar esse valor
            if (kdProductionStageId != 0) {
                kdProductionStageId
            } else {
                // Caso contrário, consultar ProductionStepManager
                ProductionStepManager.getStepForOrder(this)
            }
        }
    }
    set(value) {
        // Setter que atualiza o gestor
        if (value != null) {
            // Null is ignored. The stored value is read back only when status is not 1 and
            // kdProductionStageId is 0.
            ProductionStepManager.setStepForOrder(this, value)
        }
    }
