/*
 * Initializes the request's store for its placement, then removes and invokes the completion
 * registered under the placement id, if any.
 */
package io.tormera.sdk

internal suspend fun storeRequest(
    request: PurchaseController.PurchaseRequest,
    controller: PurchaseController,
) {
    val store = request.store

    val result = store.initialize(controller.context, request.placement)
    // Removing the completion before calling it means each registered completion runs at most
    // once.
    val completion = controller.completions.remove(request.placement.id)
    if (completion != null) {
        completion.invoke(result)
    }
}
