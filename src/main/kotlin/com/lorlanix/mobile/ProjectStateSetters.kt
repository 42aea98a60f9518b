package com.lorlanix.mobile

import androidx.compose.runtime.MutableState

internal fun setOpenError(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setLoadedHash(state: MutableState<Int?>, value: Int?) { state.value = value }

internal fun setCurrentRef(state: MutableState<ProjectRef?>, value: ProjectRef?) { state.value = value }
