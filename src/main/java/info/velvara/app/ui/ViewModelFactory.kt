package info.velvara.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Tiny manual ViewModel factory that builds the ViewModel with the given
 * [create] function, so a VM can take non-default constructor arguments.
 */
fun <VM : ViewModel> viewModelFactory(create: () -> VM): ViewModelProvider.Factory =
    object : ViewModelProvider.Factory {
        // modelClass is ignored; the cast holds only when this factory is asked for VM.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }
