package br.com.brirebex.maissaude.ui.custom

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Lifecycle

abstract class FragmentStateManager(
    private val container: ViewGroup,
    private val mFragmentManager: FragmentManager,
) {

    //Vai ser usado para persistir mesmo depois da recriação o backStack
    private val backStack = mutableSetOf<Int>()

    /**
     * Função principal
     * Essa senhora aqui vai fazer a mudança de fragments e tratar o ciclo de vida do
     * fragment passado.
     */
    fun changeFragment(
        id: Int,
        enter: Int = android.R.anim.fade_in,
        exit: Int = android.R.anim.fade_out,
        bundle: Bundle? = null
    ): Fragment {
        // The tag depends only on the container and the position. The same id therefore finds the
        // fragment that the FragmentManager restored after recreation.
        val tag = makeFragmentName(container.id, getItemId(id))

        val mCurrentTransaction: FragmentTransaction = mFragmentManager.beginTransaction()
        var fragment = mFragmentManager.findFragmentByTag(tag)

        if (fragment == null) {
            fragment = this.getItem(id)
            mCurrentTransaction.setCustomAnimations(enter, 0)
                .add(container.id, fragment, tag)
            mCurrentTransaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        } else {
            mCurrentTransaction.setCustomAnimations(enter, 0).show(fragment)
            mCurrentTransaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
        }

        val currentPrimaryItem = mFragmentManager.primaryNavigationFragment
        // The old primary is hidden only when its tag differs, so choosing the current id again
        // just shows it.
        if (currentPrimaryItem != null && currentPrimaryItem.tag != null && currentPrimaryItem.tag != fragment.tag) {
            mCurrentTransaction.setCustomAnimations(exit, 0).hide(currentPrimaryItem)
        }

        if (bundle != null) {
            fragment.arguments = bundle
        }

        mCurrentTransaction.setPrimaryNavigationFragment(fragment)
        mCurrentTransaction.setReorderingAllowed(true)
        // This runs now, not later, so the returned fragment is already added. State may be lost
        // if it runs after the state was saved.
        mCurrentTransaction.commitNowAllowingStateLoss()

        // The set keeps insertion order, so removing and then adding moves the id to the end. The
        // last element is the most recently shown, and each id appears once.
        backStack.remove(id)
        backStack.add(id)

        return fragment
    }

    /**
     * Essa função serve para persistir o backStack
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putIntegerArrayList(IDS_STATE_SAVE, ArrayList(backStack))
    }

    /**
     * Essa função serve para recriar o backStack com o estado salvo
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        val list = savedInstanceState?.getIntegerArrayList(IDS_STATE_SAVE)
        // Saved ids are added to what the set already holds, and ids already present keep their
        // place.
        list?.let { backStack.addAll(it) } ?: backStack.addAll(setOf())
    }

    /**
     * Essa função remove o ultimo elemento do backStack
     */
    fun popBackStack(): Int {
        if (backStack.isEmpty()) {
            // -1 means there is no entry.
            return -1
        }

        // This drops the top entry and returns the new top, or -1 if the stack is now empty.
        backStack.remove(backStack.elementAt(backStack.size - 1))

        return backStackLastElement()
    }

    /**
     * Pega o elemento que está no topo do backStack
     */
    fun backStackLastElement(): Int {
        if (backStack.isEmpty()) {
            return -1
        }
        return backStack.elementAt(backStack.size - 1)
    }

    fun backStackIsEmpty(): Boolean {
        return backStack.isEmpty()
    }

    /**
     * Retorna a instancia do Fragment a partir da posição passada
     */
    fun getFragment(position: Int): Fragment? {
        val tag = makeFragmentName(container.id, getItemId(position))
        return mFragmentManager.findFragmentByTag(tag)
    }

    /**
     * Remove o fragment a partir da posição passada
     */
    fun removeFragment(position: Int) {
        val mCurrentTransaction: FragmentTransaction = mFragmentManager.beginTransaction()

        val fragment = mFragmentManager.findFragmentByTag(
            makeFragmentName(
                container.id,
                getItemId(position)
            )
        ) ?: return

        mCurrentTransaction.remove(fragment)
        mCurrentTransaction.commitNowAllowingStateLoss()
    }

    private fun makeFragmentName(viewId: Int, id: Long): String {
        return "android:switcher:" + viewId + ":" + id
    }

    /**
     * Devem retornar um Fragment novo.
     * Essa função deve ser sobrescrita por quem seja dar o contexto ao FragmentManager
     */
    abstract fun getItem(position: Int): Fragment

    /**
     *  O id é a própria posição passada
     */
    fun getItemId(position: Int): Long {
        // For example, position 2 gives the tag "android:switcher:<container id>:2".
        return position.toLong()
    }

    companion object {
        const val IDS_STATE_SAVE = "IDS_STATE_SAVE"
    }

}
