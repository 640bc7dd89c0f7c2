package org.pelsavan.client

import android.content.Context

object PositionProviderFactory {
    fun create(context: Context, listener: PositionProvider.PositionListener) = PositionProvider(context, listener)
}
