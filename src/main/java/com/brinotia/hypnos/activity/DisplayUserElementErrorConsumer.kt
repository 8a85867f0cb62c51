/*
 * Accepts any Throwable and does nothing with it, so errors routed here end quietly.
 */
package com.brinotia.hypnos.activity

import io.reactivex.functions.Consumer

internal object DisplayUserElementErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {}
}
