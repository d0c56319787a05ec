/*
 * Shows an update prompt for the UpdateBean passed in the launching intent. The user can open its
 * update URL in another app or, only when the update is not forced, dismiss the screen.
 */
package com.jaldezo.overseassdk.module.update;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldezo.overseassdk.base.MpaasBaseFragmentActivity;
import com.jaldezo.overseassdk.engine.user.UpdateBean;

public class UpdateActivity extends MpaasBaseFragmentActivity implements View.OnClickListener{

    private TextView tv_update_now, tv_update_cancle;
    private UpdateBean updateBean;

    @Override
    public View getInflater() {
        return getLayoutView("activity_update");
    }

    @Override
    public void initData() {
        // Requires an "updateBean" extra, because it is used right away. It also reads
        // tv_update_cancle, so initView must already have run.
        updateBean = getIntent().getParcelableExtra("updateBean");
        int is_force = updateBean.getIs_force();
        // An is_force of 0 shows the cancel button. Any other value, such as 1, hides it, leaving
        // "update now" as the only button.
        tv_update_cancle.setVisibility(is_force == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initView() {
        tv_update_now = (TextView) findViewById("tv_update_now");
        tv_update_cancle = (TextView) findViewById("tv_update_cancle");

        tv_update_now.setOnClickListener(this);
        tv_update_cancle.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == tv_update_now){ //立即更新
            String googleStoreUrl = updateBean.getUpdate_url();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URL is handed to whichever app handles ACTION_VIEW for it. This screen stays
            // open afterwards, so a forced prompt is still there when the user returns.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(googleStoreUrl));
            // Checks for a handling app first, so a URL nothing can open produces a toast instead
            // of a failed startActivity.
            if(intent.resolveActivity(getPackageManager()) != null) {//可以接收
                startActivity(intent);
            }else{//没有可处理该链接的应用，提示用户
                Toast.makeText(activity, "Check if you have installed the app market, you can go to the app store to download it!",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == tv_update_cancle){ //取消更新
            finish();
        }
    }
}
