package info.velvara.app.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 matches the parameterless testDeparture. invoke forwards straight to viewModel.
 */
internal class TestDepartureRef(
    private val viewModel: ProfileViewModel,
) : FunctionReferenceImpl(0, viewModel, ProfileViewModel::class.java, "testDeparture", "testDeparture()V", 0), () -> Any? {
    override fun invoke() {
        viewModel.testDeparture()
    }
}
