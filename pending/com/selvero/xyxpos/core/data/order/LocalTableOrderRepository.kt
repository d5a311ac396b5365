/*
 * Wraps the repository's desk-cleaning validation helper, with its repository, validation callback
 * and shop scope token, as a no-argument function to run later.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Deferred call to the repository's desk-cleaning validation step.
 */
private class CompleteDeskCleaningValidation(
    private val repository: LocalTableOrderRepository,
    private val validateExecution: () -> Unit,
    private val scope: ShopDataScopeToken
) : () -> Unit {
    override fun invoke() {
        LocalTableOrderRepository.`completeDeskCleaning$validate`(repository, validateExecution, scope)
    }
}
