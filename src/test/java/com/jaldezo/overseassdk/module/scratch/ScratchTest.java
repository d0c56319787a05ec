package com.jaldezo.overseassdk.module.scratch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import com.jaldezo.overseassdk.module.ScreenTest;
import com.jaldezo.overseassdk.module.quickregiest.QuickRegiestActivity;
import org.junit.Test;

public class ScratchTest extends ScreenTest {
    @Test
    public void t() throws Exception {
        
        long t0 = System.currentTimeMillis();
        QuickRegiestActivity q = open(QuickRegiestActivity.class, new Intent(app, QuickRegiestActivity.class));
        System.out.println("T open " + (System.currentTimeMillis() - t0));
        await(() -> text(q, "tv_quick_regiest_account").length() > 0);
        System.out.println("T quick " + (System.currentTimeMillis() - t0));
        View rl = v(q, "rl_quick_regiest");
        System.out.println("W " + rl.getWidth() + " " + rl.getHeight());
        Bitmap b = q.viewConversionBitmap(rl);
        System.out.println("B " + b);
        if (b == null) b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        System.out.println("U " + MediaStore.Images.Media.insertImage(q.getContentResolver(), b, "x", "y"));
    }
}
