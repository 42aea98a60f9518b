package com.lorlanix.mobile

/**
 * Re-reads the open project's bytes. See [ProjectFileGateway.reread].
 */
internal suspend fun freshProjectBytes(gateway: ProjectFileGateway, ref: ProjectRef): ByteArray? = gateway.reread(ref)
