/*
 * Hosts the permission page and reports its outcome as a "requestPermissions" broadcast, with
 * responseCode 0 for granted and -1 for denied. isNecessary, read from the page's arguments,
 * decides whether back presses are blocked and whether a destroy without grants reports failure.
 * On each resume the fragment either reports and closes when isClose is true, or keeps asking Api
 * for permissions that are still denied.
 */
package com.pn.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.pn.sdk.api.Api;
import com.pn.sdk.application.PnApplication;
import com.pn.sdk.utils.PnLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PnPermissionFragment extends BaseFragment {

    private final String TAG = "AlraLor PnPermissionFragment ";

    /**
     * Stays false when the argument JSON lacks the key or cannot be parsed, since optBoolean
     * yields false for a missing key.
     */
    boolean isNecessary;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // PnFragmentParamsHelper passes isNecessary inside the "result" JSON
        try {
            isNecessary = new JSONObject(getArguments().getString("result")).optBoolean("isNecessary");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PnLog.d(TAG, "授权页面onResume");
        // When isClose reports true, the grant state is re-checked through Api and broadcast
        // before closing; this branch and the one below can both run in the same resume.
        if (isClose()) {
            // 计算详细权限是否通过
            if(Api.getInstance().isPermissionsGranted()) {
                PnLog.d(TAG, "设置页面返回，授权成功，发送广播");
                Intent intent = new Intent("requestPermissions");
                intent.putExtra("responseCode", 0);
                PnApplication.mPnApplication.sendBroadcast(intent);
            } else {
                PnLog.d(TAG, "设置页面返回，授权失败，发送广播");
                Intent intent = new Intent("requestPermissions");
                intent.putExtra("responseCode", -1);
                PnApplication.mPnApplication.sendBroadcast(intent);
            }
            closeThis();
        }
        if(!getTempAction().isEmpty()){
            String[] deniedPermissionsArray = Api.getInstance().getDeniedPermissionsArray();
            // Cleared before acting so a later resume does not repeat this step.
            setTempAction("");
            // A null denied array means nothing is left to ask for; otherwise the remaining
            // permissions are requested again with the same isNecessary and the source "sdk".
            if(deniedPermissionsArray == null) {
                PnLog.d(TAG, "授权完成，关闭页面");
                closeThis();
            } else {
                PnLog.d(TAG, "继续请求未完成的授权");
                Api.getInstance().toRequestPermissions(getActivity(), isNecessary, "sdk", deniedPermissionsArray);
            }
        }
    }

    private void closeThis() {
        PnLog.d(TAG, "授权页面onResume，关闭");
        // Removal waits 500 ms on a Handler bound to the calling thread's looper; the activity is
        // finished only when this was the last fragment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                singleFragmentManager.removeFragment(PnPermissionFragment.this);
                if (singleFragmentManager.getFragmentNum() == 0) {
                    PnLog.d(TAG, "getFragmentNum==0, close 关闭页面");
                    singleFragmentManager.finishActivity();
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PnLog.d(TAG, "onDestroy()，isNecessary: " + isNecessary);
        // 计算详细权限是否通过
        if (!isNecessary && !Api.getInstance().isPermissionsGranted()) {
            PnLog.d(TAG, "onDestroy(), 授权失败，发送广播");
            Intent intent = new Intent("requestPermissions");
            intent.putExtra("responseCode", -1);
            PnApplication.mPnApplication.sendBroadcast(intent);
        }
    }

    @Override
    public boolean onBackPressed() {
        PnLog.d(TAG, "onBackPressed() return " + isNecessary);

        if (isReceivedError) { // 如果发生 onReceivedError，允许点击back
            PnLog.d(TAG, "权限页面加载发生错误，允许页面点击back键返回");
            return false;
        }
        // Without a load error the answer is isNecessary, so optional pages return the same false
        // as the error branch, while required ones return true.
        return isNecessary;
    }

}
