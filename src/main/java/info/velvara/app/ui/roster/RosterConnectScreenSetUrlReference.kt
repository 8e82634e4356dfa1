/*
 * Wraps a RosterViewModel's setUrl as a one-argument function value, so a screen can pass it on as
 * a callback that takes the new URL.
 */
package info.velvara.app.ui.roster

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RosterConnectScreenSetUrlReference(
    viewModel: Any?,
) : FunctionReferenceImpl(
    /* arity = */ 1,
    /* receiver = */ viewModel,
    /* owner = */ RosterViewModel::class.java,
    /* name = */ "setUrl",
    /* descriptor = */ "setUrl(Ljava/lang/String;)V",
    /* options = */ 0,
), Function1<String, Any?> {
    override fun invoke(url: String): Any? {
        // The receiver is cast to RosterViewModel here, so any other object given to the
        // constructor fails with a ClassCastException only when the function is invoked.
        return (this.receiver as RosterViewModel).setUrl(url)
    }
}
