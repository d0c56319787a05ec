/*
 * Shows a contact screen. The back and close buttons both finish the activity, and the copy button
 * hands the email view's text to CommonUtils.copyStr with the application context. Views are
 * looked up by resource name in initView, and click handling depends on that lookup having run.
 */
package com.jaldezo.overseassdk.module.contact;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldezo.overseassdk.OverseasSdkManager;
import com.jaldezo.overseassdk.base.MpaasBaseFragmentActivity;
import com.jaldezo.overseassdk.utils.CommonUtils;
import com.jaldezo.overseassdk.view.toaster.Toaster;

public class ContactUsActivity extends MpaasBaseFragmentActivity implements View.OnClickListener {



	private ImageView iv_contact_back, iv_contact_close;
	private TextView tv_contact_emal, tv_contact_copy_emal;

	@Override
	public View getInflater() {
		return getLayoutView("activity_contact_us");
	}

	@Override
	public void initData() {

	}

	@Override
	public void initView() {

		iv_contact_back = (ImageView) findViewById("iv_contact_back");
		iv_contact_close = (ImageView) findViewById("iv_contact_close");
		tv_contact_emal = (TextView) findViewById("tv_contact_emal");
		tv_contact_copy_emal = (TextView) findViewById("tv_contact_copy_emal");


		iv_contact_back.setOnClickListener(this);
		iv_contact_close.setOnClickListener(this);
		tv_contact_copy_emal.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		// Back and close are handled the same way: neither sets a result before finishing.
		if (view == iv_contact_back || view == iv_contact_close) {
			finish();
		} else if (view == tv_contact_copy_emal) {
			// The success toast appears only when copyStr returns true; a false return gives the
			// user no message.
			if (CommonUtils.copyStr(OverseasSdkManager.getInstance().getApplication(), CommonUtils.getEditText(tv_contact_emal))) {
				Toaster.show("Copy successfully");
			}
		}
	}
}
