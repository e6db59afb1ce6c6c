/*
 * Manages fragments in one container view through a FragmentManager. A root fragment replaces the
 * container's contents, and later fragments are added on top as back-stack entries named by their
 * tag. Every transaction is executed at once, so callers can read the result right after the call.
 * The current fragment is the top back-stack entry or, with an empty stack, the root. A paused
 * flag, toggled by pause and resume, decides whether setRootFragment and getCurrentTag first empty
 * the back stack.
 */
package com.brirazo.dashcam.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentNavigator {
	public interface FragmentChangeListener {
		void onFragmentChanged(Fragment fragment);
	}
	protected final FragmentManager fragmentManager;
	protected final int containerId;

	/**
	 * Tag of the root fragment, set only by setRootFragment and null before that;
	 * getCurrentFragment falls back to it when the back stack is empty.
	 */
	private String currentTag;
	private int enterAnim;
	private int exitAnim;
	private int popEnterAnim;
	private int popExitAnim;

	/**
	 * Starts true, so popPendingBackStack does nothing until resume() has been called.
	 */
	private boolean paused = true;

	private FragmentChangeListener listener;

	public FragmentNavigator(final FragmentManager fragmentManager, final int containerId, final int enterAnim, final int exitAnim, final int popEnterAnim, final int popExitAnim) {
		this.fragmentManager = fragmentManager;
		this.containerId = containerId;

		this.enterAnim = enterAnim;
		this.exitAnim = exitAnim;
		this.popEnterAnim = popEnterAnim;
		this.popExitAnim = popExitAnim;

		// Fires after every back-stack change, including pops. listener is read at that moment, so
		// setListener can be called after construction.
		this.fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
					@Override public void onBackStackChanged() {
						if (listener != null)
							listener.onFragmentChanged(getCurrentFragment());
					}
				}
		);
	}

	/**
	 * Not added to the back stack, so the root cannot be popped. Executing pending transactions at
	 * once lets getCurrentFragment find it immediately.
	 */
	private void replaceFragment(final Fragment fragment) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(containerId, fragment, getFragmentTag(fragment));
		transaction.commit();
		fragmentManager.executePendingTransactions();
	}

	protected String getFragmentTag(final Fragment fragment) {
		return fragment.getClass().getSimpleName();
	}

	public void popPendingBackStack() {
		if (paused) return;
		while (fragmentManager.popBackStackImmediate()) { }
	}

	/**
	 * Custom animations are applied only when both ids are non-zero. add keeps the previous
	 * fragment in the container beneath the new one.
	 */
	public void pushFragment(final Fragment fragment, final int fragmentEnterAnim, final int fragmentExitAnim) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.addToBackStack(getFragmentTag(fragment));
		if (fragmentEnterAnim != 0 && fragmentExitAnim != 0)
			transaction.setCustomAnimations(fragmentEnterAnim, fragmentExitAnim);
		transaction.add(containerId, fragment, getFragmentTag(fragment));
		transaction.commit();
		fragmentManager.executePendingTransactions();
	}

	public void pushFragmentAnimated(final Fragment fragment, final int fragmentEnterAnim, final int fragmentExitAnim, final int fragmentPopEnterAnim, final int fragmentPopExitAnim) {
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.addToBackStack(getFragmentTag(fragment));
		// The pop animations are applied only when enter and exit are both non-zero; their own
		// values are not checked.
		if (fragmentEnterAnim != 0 && fragmentExitAnim != 0)
			transaction.setCustomAnimations(fragmentEnterAnim, fragmentExitAnim, fragmentPopEnterAnim, fragmentPopExitAnim);
		transaction.add(containerId, fragment, getFragmentTag(fragment));
		transaction.commit();
		fragmentManager.executePendingTransactions();
	}

	public void setListener(final FragmentChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Example: after setRootFragment(a) then showFragment(b), the count is 1 and the top entry's
	 * name is b's tag, so b is returned. After one pop, the count is 0 and the root is found
	 * through currentTag.
	 */
	public Fragment getCurrentFragment() {
		final String currentFragmentTag;
		if (fragmentManager.getBackStackEntryCount() == 0)
			currentFragmentTag = currentTag;
		else
			currentFragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
		return fragmentManager.findFragmentByTag(currentFragmentTag);
	}

	public void showFragment(Fragment fragment) {

		// Chooses by the pop animations only: with popEnterAnim 0 and popExitAnim non-zero, the
		// four-animation path is taken.
		if(popEnterAnim == 0 && popExitAnim == 0)
			pushFragment(fragment, enterAnim, exitAnim);
		else pushFragmentAnimated(fragment, enterAnim, exitAnim, popEnterAnim, popExitAnim);
	}

	/**
	 * Returns the root's tag, not the top entry's. When resumed, it first empties the stack so the
	 * root is what is showing.
	 */
	public String getCurrentTag() {
		if (getBackStackCount() > 0) popPendingBackStack();
		return currentTag;
	}

	public void setRootFragment(Fragment fragment) {
		if (getBackStackCount() > 0) popPendingBackStack();
		currentTag = getFragmentTag(fragment);
		replaceFragment(fragment);
	}

	public int getBackStackCount() {
		return fragmentManager.getBackStackEntryCount();
	}

	public void popBackStack() {
		fragmentManager.popBackStackImmediate();
	}

	/**
	 * Unlike popPendingBackStack, this ignores the paused flag.
	 */
	public void clearBackStack() {
		while(getBackStackCount() >= 1) {
			popBackStack();
		}
	}

	public boolean isResumed() {
		return !paused;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}
}
