/*
 * The game's payment listener; a failure carries its GooglePayFailCode.
 */
package com.jaldezo.overseassdk.callback;

import com.jaldezo.overseassdk.constant.GooglePayFailCode;

public interface PayCallBack {

    void paySuccess();

    void payFail(GooglePayFailCode googlePayFailCode);

    void canclePay();
}
