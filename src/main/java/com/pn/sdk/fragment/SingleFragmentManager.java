/*
 * Manages the fragments shown in one container view and keeps them in a single FragmentManager.
 * show and replaceFragment create a BaseFragment subclass by reflection, set the Bundle as its
 * arguments, commit it with a back-stack entry named after its class, and then pass this manager
 * to the fragment. The remove methods, and the bulk removal inside show, commit each removal at
 * once with commitNow and only print any exception. finishActivity removes every fragment and sets
 * the FragmentManager to null, so every later call on this instance logs and returns, with 0 or
 * false where a value is expected.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnUtils;

import java.util.List;

public class SingleFragmentManager {
    private final String TAG = "AlraLor SingleFragmentManager ";

    /**
     * Container whose id is the target of add and replace, and the view from which finishActivity
     * finds the activity to close.
     */
    private ViewGroup mParent;
    /**
     * Set to null by onDestroy. Every public method checks it through managerIsNull before doing
     * anything.
     */
    private FragmentManager mManager;

    /**
     * A null parent is only logged here. show and replaceFragment later refuse to add anything
     * while it is null, and finishActivity then skips finishing.
     */
    public SingleFragmentManager(ViewGroup parent, FragmentManager fragmentManager) {
        if (parent != null) {
            PnLog.d(TAG, "ViewGroup: " + parent.toString());
        } else {
            PnLog.w(TAG, "ViewGroup is null!");
        }
        this.mParent = parent;
        this.mManager = fragmentManager;
    }


    /**
     * 切换Fragment
     *
     * @param fragmentClass   Fragment的类
     * @param bundle          参数Bundle
     * @param removeSameClass 是否需要移除存在的同类Fragment
     */
    public void show(Class<? extends BaseFragment> fragmentClass, Bundle bundle, boolean removeSameClass) {
        if (managerIsNull("创建Fragment()>>")) {
            return;
        }
        if (mParent == null) {
            PnLog.e(TAG, "创建Fragment()>>" + "mParent is null , return!");
            return;
        } else {
            PnLog.d(TAG, "创建Fragment()>>" + fragmentClass.toString());
        }
        // A true "replace" flag in the bundle clears every fragment the manager holds before the
        // new one is added, so only the new one remains. The same bundle then becomes the new
        // fragment's arguments, so the fragment can read the flag too.
        if (bundle != null && bundle.getBoolean("replace")) {
            //移除之前的fragment，只保持一个
            List<Fragment> listFragment = mManager.getFragments();
            // Each fragment is removed in its own transaction with commitNow, so it is gone before
            // the add below. A failed removal is printed and the loop goes on.
            for (int i = 0; i < listFragment.size(); i++) {
                PnLog.d(TAG, "创建Fragment()>>tag is replace, 移除fragment：" + listFragment.get(i).getClass().getName());
                FragmentTransaction transaction = mManager.beginTransaction().remove(listFragment.get(i));
                try {
                    transaction.commitNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Same-class removal runs after the "replace" clearing, so with both set it usually finds
        // nothing left to remove.
        if (removeSameClass) {
            //移除之前的同类Fragment
            List<Fragment> listFragment = mManager.getFragments();
            for (int i = 0; i < listFragment.size(); i++) {
                // getName gives the fully qualified name, and the test is exact equality. A
                // subclass of fragmentClass is therefore not removed.
                if (listFragment.get(i).getClass().getName().equals(fragmentClass.getName())) {
                    PnLog.d(TAG, "移除fragment：" + fragmentClass.getName());
                    FragmentTransaction transaction = mManager.beginTransaction().remove(listFragment.get(i));
                    try {
                        transaction.commitNow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // newInstance needs an accessible no-argument constructor. If it throws
        // IllegalAccessException or InstantiationException, fragment stays null and only the error
        // log below runs.
        BaseFragment fragment = null;
        try {
            fragment = fragmentClass.newInstance();
            //设置Bundle
            fragment.setArguments(bundle);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }

        if (fragment != null) {
            // add places the fragment on top of whatever is already in the container, unlike
            // replaceFragment. The back-stack entry uses the class name, and
            // commitAllowingStateLoss schedules the transaction even after state has been saved,
            // instead of running it at once the way the removals above do.
            FragmentTransaction transaction = mManager.beginTransaction().add(mParent.getId(), fragment);
            transaction.addToBackStack(fragmentClass.getName());
            transaction.show(fragment).commitAllowingStateLoss();
            PnLog.d(TAG, "创建Fragment()>>" + "创建完成：" + fragment);
            //设置启动器
            fragment.setSingleFragmentManager(this);
        } else {
            PnLog.e(TAG, "创建Fragment()>>" + "创建失败：fragment is null!");
        }
    }

    /**
     * 替换fragment
     *
     * @param fragmentClass Fragment的类
     * @param bundle        参数Bundle
     */
    public void replaceFragment(Class<? extends BaseFragment> fragmentClass, Bundle bundle) {
        PnLog.d(TAG, "替换Fragment：" + fragmentClass);
        if (managerIsNull("替换Fragment>>")) {
            return;
        }
        if (mParent == null) {
            PnLog.e(TAG, "替换Fragment>>" + "mParent is null , return!");
            return;
        }
        BaseFragment fragment = null;
        try {
            fragment = fragmentClass.newInstance();
            //设置Bundle
            fragment.setArguments(bundle);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        if (fragment != null) {
            // replace removes every fragment currently added to the container with this id before
            // adding the new one. The "replace" flag and same-class removal of show are not
            // applied here.
            FragmentTransaction transaction = mManager.beginTransaction().replace(mParent.getId(), fragment);
            transaction.addToBackStack(fragmentClass.getName());
            transaction.show(fragment).commitAllowingStateLoss();
            //设置启动器
            fragment.setSingleFragmentManager(this);
        } else {
            PnLog.e(TAG, "替换Fragment失败：fragment is null!");
        }
    }


    /**
     * 移除指定的Fragment
     *
     * @param fragment 需要关闭的Fragment
     */
    public void removeFragment(BaseFragment fragment) {
        PnLog.v(TAG, "removeFragment()");
        if (managerIsNull("removeFragment")) {
            return;
        }
        if (fragment == null) {
            PnLog.e(TAG, "removeFragment  fragment is null, return!");
            return;
        }

        try {
            PnLog.d(TAG, "移除: " + fragment.getClass().getName());
            // Removes only this exact instance, synchronously. Any failure is printed and not
            // reported to the caller.
            mManager.beginTransaction().remove(fragment).commitNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 移除指定的Fragment
     *
     * @param fragmentName 需要关闭的Fragment名
     */
    public void removeFragmentByName(String fragmentName) {
        if (managerIsNull("removeFragmentByName")) {
            return;
        }
        // A null or empty name only logs, and nothing is removed.
        if (TextUtils.isEmpty(fragmentName)) {
            PnLog.e(TAG, "removeFragmentByName , fragmentName is empty , return! ");
            return;
        }
        PnLog.d(TAG, "removeFragmentByName, 移除: " + fragmentName);
        List<Fragment> fragmentList = mManager.getFragments();
        // Every fragment whose fully qualified class name equals fragmentName is removed, so a
        // simple class name never matches.
        for (int i = 0; i < fragmentList.size(); i++) {
            PnLog.d(TAG, "fragment：" + fragmentList.get(i).getClass().getName());
            if (fragmentList.get(i).getClass().getName().equals(fragmentName)) {
                PnLog.d(TAG, "removeFragmentByName, 移除fragment：" + fragmentList.get(i).getClass().getName());
                FragmentTransaction transaction = mManager.beginTransaction().remove(fragmentList.get(i));
                try {
                    transaction.commitNow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 返回当前的Fragment个数
     *
     * @return
     */
    public int getFragmentNum() {

        if (managerIsNull("getFragmentNum")) {
            return 0;
        }
        // The count covers every fragment this FragmentManager holds, not only those in mParent's
        // container.
        if (mManager.getFragments() != null) {
            return mManager.getFragments().size();
        } else {
            PnLog.e(TAG, "mManager.getFragments() is null , return 0 !");
            return 0;
        }
    }


    /**
     * 返回是否有显示的Fragment
     *
     * @return
     */
    public boolean isShowFragments() {
        PnLog.d(TAG, "isShowFragments()");
        if (managerIsNull("isShowFragments")) {
            return false;
        }
        List<Fragment> fragmentList = mManager.getFragments();
        for (int i = 0; i < fragmentList.size(); i++) {
            PnLog.d(TAG, "fragment：" + fragmentList.get(i).getClass().getName());
            // Fragment.isVisible is true only when the fragment is added, not hidden, and its view
            // is attached and visible. The loop returns on the first such fragment.
            if (fragmentList.get(i).isVisible()) {
                PnLog.d(TAG, "isShowFragments, showing fragment：" + fragmentList.get(i).getClass().getName());
                return true;
            }
        }
        PnLog.d(TAG, "isShowFragments(), not have show fragment, retur false!");
        return false;
    }


    /**
     * 输出存在的Fragemnt
     */
    public void ouputFragments() {
        if (managerIsNull("ouputFragments")) {
            return;
        }
        List<Fragment> fragments = mManager.getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            PnLog.d(TAG, "存在的Fragment" + fragments.get(i).getClass().getName());
        }
    }


    /**
     * 关闭fragment并销毁Parent对应的界面
     */
    public void finishActivity() {
        // onDestroy runs first, so the fragments are removed and the manager is cleared even when
        // mParent is null and no activity is finished.
        onDestroy();

        if (mParent == null) return;

        //销毁activity
        Activity activity = PnUtils.getActivityFromView(mParent);
        // If no activity can be found from the view, the fragments are already gone but the
        // activity stays open.
        if (activity != null) {
            PnLog.d(TAG, "finishActivity: " + activity.getLocalClassName());
            activity.finish();
        }
    }


    private void onDestroy() {
        PnLog.d(TAG, "onDestroy().");
        if (managerIsNull("onDestroy")) {
            return;
        }
        List<Fragment> fragmentList = mManager.getFragments();
        for (int i = 0; i < fragmentList.size(); i++) {
            PnLog.d(TAG, "移除fragment：" + fragmentList.get(i).getClass().getName());
            FragmentTransaction transaction = mManager.beginTransaction().remove(fragmentList.get(i));
            try {
                transaction.commitNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nulling the manager after the loop makes this instance inert. Showing fragments again
        // needs a new SingleFragmentManager.
        mManager = null;
    }


    /**
     * Logs the caller's label together with the error, so the log shows which method found no
     * manager.
     */
    private boolean managerIsNull(String tag) {
        if (mManager == null) {
            PnLog.e(TAG, tag + ", FragmentManager is null!");
            return true;
        } else {
            return false;
        }
    }
}
