/*
 * Each page is a new fragment built from the account at its index, and getCount is the list size.
 * setAccounts keeps the caller's list as it is, with no copy and no change notice to the pager.
 */
package app.ui.balancedetail;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import balancedetail.AccountPagerFragment;

import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel;

/**
 * One page per account of the balance screen. Set the accounts before the pager reads the adapter.
 */
public class AccountsPagerAdapter extends FragmentStatePagerAdapter {
    private List<AccountModel> accounts = new ArrayList<>();

    public AccountsPagerAdapter(FragmentManager fragmentManager) {
        // Only the visible page is resumed; the other pages stop at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setAccounts(List<AccountModel> accounts) {
        this.accounts = accounts;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to size minus one throws IndexOutOfBoundsException.
        return AccountPagerFragment.Companion.create(accounts.get(position));
    }

    @Override
    public int getCount() {
        return accounts.size();
    }
}
