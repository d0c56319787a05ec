/*
 * Replaces the standard show. It commits a transaction removing this, then reflectively sets this
 * fragment's mDismissed and mShownByMe fields, declared by a named class, to false. Last, it adds
 * this fragment under tag in a second transaction.
 */
package com.jaldezo.overseassdk.base;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

public class CommonHeathyDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.remove(this);
        transaction.commit();
        // Any reflection failure is printed and swallowed, so showing still proceeds to the add
        // step.
        try {//通过反射处理mDimissed和mShownByMe.
            Class<?> fragmentCls =Class.forName("androidx.fragment.app.DialogFragment");
            Field field = fragmentCls.getDeclaredField("mDismissed");
            field.setAccessible(true);
            field.set(this,false);
            Field field1 = fragmentCls.getDeclaredField("mShownByMe");
            field1.setAccessible(true);
            field1.set(this,false);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The isAdded check keeps a repeated show from adding the same fragment twice.
        if (!isAdded()) {
            FragmentTransaction transaction1 = manager.beginTransaction();
            transaction1.add(this, tag);
            transaction1.commit();
        }
    }
}
