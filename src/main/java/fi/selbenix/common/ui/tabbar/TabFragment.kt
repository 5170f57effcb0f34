/*
 * Hosts one tab's navigation stack in its child fragment manager. create stores the root fragment
 * and tab id, onCreateView places the root without a back stack entry, and replaceFragment pushes
 * further screens. The id of the first pushed transaction is kept as rootId, so popToRoot can
 * remove everything above the root in one call. Back presses go through handleBackPressed, which
 * gives nested visible TabFragments the first chance before this one pops its own stack.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.R

open class TabFragment : Fragment(), TabVisibility {
    /**
     * The root fragment placed in onCreateView; cleared in onDestroy.
     */
    private var fragment: Fragment? = null
    /**
     * Back stack id of the first pushed screen; null means nothing has been pushed since the last
     * reset.
     */
    private var rootId: Int? = null

    var tabId: Int? = null
        private set

    fun onBackPressed(): Boolean {
        val fm = childFragmentManager
        if (handleBackPressed(fm)) {
            return true
        }
        // This fragment pops only while user visible and only when it has back stack entries.
        if (userVisibleHint && fm.backStackEntryCount > 0) {
            // Popping the last entry removes the root entry too, so a later push records a new one.
            if (fm.backStackEntryCount == 1) rootId = null
            fm.popBackStack()
            return true
        }
        return false
    }

    //========================================================
    // Lifecycle
    //========================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set from the bundle written by create; null only when no arguments exist.
        tabId = arguments?.getInt("tab")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.richie_tab_fragment, container, false)
        // Placed without a back stack entry, so it stays as the base and does not set rootId.
        fragment?.let { replaceFragment(it, false) }
        return view
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    //========================================================
    // TabVisibility
    //========================================================
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        Assertions.assertMainThread()
        // If reading the child fragments throws, the stored root fragment is used instead.
        val childFragment: Fragment? = try {
            childFragmentManager.fragments.firstOrNull()
        } catch (e: Exception) {
            fragment
        }
        if (childFragment is TabVisibility) {
            childFragment.onTabVisibilityChanged(isVisible)
        }

        // On becoming visible the child also gets onResume called directly, each time, after the
        // visibility callback.
        if (isVisible && childFragment != null) {
            childFragment.onResume()
        }
    }

    fun popToRoot() {
        Assertions.assertMainThread()

        // A null rootId means the stack is already at its root.
        val id = rootId ?: return
        childFragmentManager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        rootId = null
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        Assertions.assertMainThread()

        val childFragmentManager: FragmentManager = childFragmentManager
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.tab_fragment_container, fragment, null)
        if (addToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)
        }
        val res: Int = transaction.commit()
        // commit returns a negative value when nothing is added to the back stack, so only the
        // first pushed transaction sets rootId. Example: root placed gives -1 and is ignored,
        // pushing A gives 3 and sets rootId to 3, pushing B gives 4 and keeps 3; popToRoot then
        // pops 3 inclusive, leaving the root.
        if (rootId == null && res >= 0) {
            rootId = res
        }
    }

    companion object {
        /**
         * Creates a tab fragment with a root fragment.
         *
         * @return TabFragment with fragment
         */
        fun create(fragment: Fragment, tab: ITab): TabFragment {
            val tabFragment = TabFragment()
            tabFragment.fragment = fragment

            val bundle = Bundle()
            bundle.putInt("tab", tab.id)
            tabFragment.arguments = bundle
            return tabFragment
        }

        fun handleBackPressed(fm: FragmentManager): Boolean {
            Assertions.assertMainThread()
            // While the tracker reports the library as not visible, back presses are left to the
            // caller.
            if (!LibraryVisibilityTracker.isLibraryVisible()) {
                return false
            }

            fm.fragments.forEach {
                // Stops at the first visible TabFragment that consumes the press.
                if (it != null && it.isVisible && it is TabFragment && it.onBackPressed()) {
                    return true
                }
            }

            return false
        }
    }
}
