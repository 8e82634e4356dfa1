/*
 * Wraps testDeparture on the held view model as a zero-argument function value that carries its
 * name and JVM signature.
 */
package info.velvara.app.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [ProfileViewModel.testDeparture] on [viewModel].
 */
internal class TestDepartureRef(
    private val viewModel: ProfileViewModel,
) : FunctionReferenceImpl(0, viewModel, ProfileViewModel::class.java, "testDeparture", "testDeparture()V", 0), () -> Any? {
    /**
     * Returns Unit, which satisfies the Any? result type.
     */
    override fun invoke() {
        viewModel.testDeparture()
    }
}
