package info.velvara.app.ui.profile

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the signature describe setFietsMinuten(String). Instances compare by receiver, name
 * and signature.
 */
internal class SetFietsMinutenRef(
    private val viewModel: ProfileViewModel,
) : FunctionReferenceImpl(1, viewModel, ProfileViewModel::class.java, "setFietsMinuten", "setFietsMinuten(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(p0: String) {
        viewModel.setFietsMinuten(p0)
    }
}
