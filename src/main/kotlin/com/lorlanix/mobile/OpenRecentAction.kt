/*
 * Click callback that opens one recent project reference.
 */
package com.lorlanix.mobile

import androidx.compose.runtime.MutableState

internal class OpenRecentAction(
    private val onOpenRecent: (ProjectRef) -> Unit,
    private val ref: ProjectRef,
    private val introDone: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Taps made while introDone is false are dropped rather than deferred.
        if (introDone.value) onOpenRecent(ref)
    }
}
