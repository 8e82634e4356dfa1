/*
 * Wraps saveFietsMinuten on the held view model as a zero-argument function value that carries its
 * name and JVM signature.
 */
package info.velvara.app.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [ProfileViewModel.saveFietsMinuten] on [viewModel].
 */
internal class SaveFietsMinutenRef(
    private val viewModel: ProfileViewModel,
) : FunctionReferenceImpl(0, viewModel, ProfileViewModel::class.java, "saveFietsMinuten", "saveFietsMinuten()V", 0), () -> Any? {
    /**
     * Returns Unit, which satisfies the Any? result type.
     */
    override fun invoke() {
        viewModel.saveFietsMinuten()
    }
}
