/*
 * Adds nothing beyond BaseApplication's own onCreate.
 */
package com.solrenor.aycs.en;

import my.alvinex.moyu.BaseApplication;

public class MYApplication extends BaseApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
