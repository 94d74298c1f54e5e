/*
 * Supplies a pager with one page per Menu entry, titled with the entry name. getItem looks up the
 * position in a shared array and otherwise creates a new WebFragment for that position.
 */
package jp.selvonex.ybc_app.ui.main

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import jp.selvonex.ybc_app.Menu

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager)
    :FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){

    companion object{
        /**
         * Held in the companion, so it is shared by every adapter instance.
         */
        val fragments = arrayOf<WebFragment>()
    }

    override fun getItem(position: Int): Fragment {
        getFragment(position)?.let{ return it }

        return WebFragment.newInstance(position).also { fragments.plus(it) }
    }

    fun getFragment(position: Int) = fragments.getOrNull(position)

    override fun getPageTitle(position: Int): CharSequence? {
        // Modulo keeps the index in range: with 5 entries, position 7 maps to entry 2.
        return Menu.all()[position % Menu.all().size].name
    }

    override fun getCount(): Int {
        return Menu.all().size
    }

    /**
     * Fragments are identified by position, so each position keeps one fragment.
     */
    override fun getItemId(position: Int)= position.toLong()
}
