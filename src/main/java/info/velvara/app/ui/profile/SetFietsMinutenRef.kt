package info.velvara.app.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [ProfileViewModel.setFietsMinuten] on [viewModel]. Instances compare by
 * receiver, name and signature.
 */
internal class SetFietsMinutenRef(
    private val viewModel: ProfileViewModel,
) : FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setFietsMinuten", "setFietsMinuten(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) {
        viewModel.setFietsMinuten(value)
    }
}
