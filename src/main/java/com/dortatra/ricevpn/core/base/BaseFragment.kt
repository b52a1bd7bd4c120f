package com.dortatra.ricevpn.core.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBinding
import com.dortatra.ricevpn.core.extension.toast
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The one base of the app's screens: a nav destination as a fragment or as a dialog. It inflates
 * the binding, shows loading and errors from the view model's uiEvents, and calls the view hooks
 * the screens override (onViewCreated(view), setupViews, setupView, bindViews), in that order.
 */
abstract class BaseFragment<VB : ViewBinding>(
    private val inflate: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : DialogFragment() {

    private var _binding: VB? = null
    val binding: VB get() = checkNotNull(_binding) { "binding used outside the view's life" }

    fun binding(): VB = binding
    fun viewBinding(): VB = binding

    var loadingDialog: LoadingDialogFragment? = null

    val viewScope: LifecycleCoroutineScope get() = viewLifecycleOwner.lifecycleScope
    fun viewScope(): LifecycleCoroutineScope = viewScope
    val viewLifecycleScope: LifecycleCoroutineScope get() = viewScope
    fun viewLifecycleScope(): LifecycleCoroutineScope = viewScope

    /** The view model whose uiEvents drive loading and errors; the other hooks feed it. */
    open val viewModel: BaseViewModel? get() = null
    open val mainViewModel: BaseViewModel? get() = null
    open val tabViewModel: BaseViewModel? get() = null
    open fun createViewModel(): BaseViewModel? = null
    open fun provideViewModel(): BaseViewModel? = null

    // Only show() makes a dialog; a pager adds its pages without a container, as show() does.
    private var shownAsDialog = false

    override fun show(manager: FragmentManager, tag: String?) {
        shownAsDialog = true
        super.show(manager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) showsDialog = shownAsDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.supportActionBar?.run { if (showsToolbar()) show() else hide() }
        (viewModel ?: mainViewModel ?: tabViewModel ?: createViewModel() ?: provideViewModel())?.uiEvents?.let { events ->
            events.filterIsInstance<IndicatorState>().onEach { toggleLoading(it) }.launchIn(viewScope)
            events.filterIsInstance<IndicatorState.Error>().onEach { handleError(it) }.launchIn(viewScope)
        }
        onViewCreated(view)
        setupViews(view)
        setupView(view)
        bindViews(view)
    }

    open fun onViewCreated(view: View) {}
    open fun setupViews(view: View) {}
    open fun setupView(view: View) {}
    open fun bindViews(view: View) {}

    override fun onStart() {
        super.onStart()
        if (showsDialog) {
            val height = if (isFullScreen()) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    open fun isFullScreen(): Boolean = true

    open fun showsToolbar(): Boolean = true

    // Only DoneEvent hides loading; every other state, Error included, shows it.
    fun toggleLoading(loading: IndicatorState) {
        if (loading == IndicatorState.DoneEvent) hideLoading() else showLoading()
    }

    open fun showLoading() {
        val dialog = loadingDialog ?: LoadingDialogFragment().apply { isCancelable = false }
        loadingDialog = dialog
        if (!dialog.isAdded && dialog.dialog?.isShowing != true && !childFragmentManager.isStateSaved) {
            dialog.showNow(childFragmentManager, null)
        }
    }

    open fun hideLoading() {
        loadingDialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        onLoadComplete()
    }

    open fun onLoadComplete() {
        stopRefreshing()
    }

    open fun stopRefreshing() {}

    open fun handleError(error: IndicatorState.Error) {
        onError(error as? BaseError ?: BaseError(error.throwable))
    }

    open fun onError(error: BaseError) {
        context?.toast(error.message)
    }

    fun hideKeyboard() {
        val imm = context?.getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /** Pops this destination; at the start of the graph, or with no graph, it closes the activity. */
    open fun onBackPressed() {
        val navController = runCatching { findNavController() }.getOrNull()
        if (navController?.popBackStack() != true) requireActivity().finish()
    }

    /** Screens that need a signed-in user override this; the base lets everyone through. */
    open fun ensureLoggedIn() {}

    /** Shown as a dialog it dismisses; as a page it pops the navigation back stack. */
    override fun dismiss() {
        if (showsDialog) super.dismiss() else findNavController().popBackStack()
    }
}

typealias BaseBindingFragment<VB> = BaseFragment<VB>
typealias BaseLaunchingFragment<VB> = BaseFragment<VB>
typealias BaseSettingsFragment<VB> = BaseFragment<VB>
typealias BaseDialogFragment<VB> = BaseFragment<VB>
typealias KillSwitchBaseFragment<VM, VB> = BaseFragment<VB>
typealias BaseViewModelFragment<VB, VM> = BaseFragment<VB>
typealias BaseTabFragment<VB, VM> = BaseFragment<VB>
