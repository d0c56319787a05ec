/*
 * Turns an OkGo HTTP response into a BaseResultBean<T>, taking the data type from the subclass's
 * generic argument, and sends the outcome to two abstract hooks. convertResponse parses the body
 * with Gson and throws CallBackException when the bean reports failure. OkGo then calls onSuccess
 * or onCacheSuccess, which pass a non-null bean to onCallBackSuccess. Otherwise it calls onError,
 * which turns the exception into a message for onCallBackError.
 */
package com.jaldezo.overseassdk.http.callback;

import android.text.TextUtils;

import com.lzy.okgo.callback.AbsCallback;
import com.jaldezo.overseassdk.http.basebean.BaseResultBean;
import com.jaldezo.overseassdk.utils.GsonUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class JsonCallBack<T> extends AbsCallback<BaseResultBean<T>> {

    @Override
    public BaseResultBean<T> convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null) return null;
        //得到gson解析后的data数据的class类型
        Class<T> classz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        BaseResultBean<T> bean = GsonUtils.fromJson(body.string(), GsonUtils.getType(BaseResultBean.class, new Type[]{classz}));
        if (!bean.isSuccess()) {
            // A server-side failure becomes a CallBackException carrying the server message, or
            // the fixed fallback text when that message is empty, so it reaches onCallBackError
            // unchanged through checkFail.
            throw new CallBackException(TextUtils.isEmpty(bean.getMsg()) ? "请求异常" : bean.getMsg());
        } else {
            return bean;
        }
    }

    @Override
    public void onSuccess(com.lzy.okgo.model.Response<BaseResultBean<T>> response) {
        BaseResultBean<T> bean = response.body();
        if (bean != null) {
            onCallBackSuccess(bean);
        }
    }

    @Override
    public void onError(com.lzy.okgo.model.Response<BaseResultBean<T>> response) {
        super.onError(response);
        Throwable exception = response.getException();
        if (exception != null) {
            String msg = checkFail(exception);
            onCallBackError(msg);
        }
    }

    @Override
    public void onCacheSuccess(com.lzy.okgo.model.Response<BaseResultBean<T>> response) {
        super.onCacheSuccess(response);
        BaseResultBean<T> bean = response.body();
        if (bean != null) {
            onCallBackSuccess(bean);
        }
    }

    public abstract void onCallBackSuccess(BaseResultBean<T> result);

    public abstract void onCallBackError(String msg);


    /**
     * Only a CallBackException keeps its message. Any other exception, such as a network or parse
     * error, is printed and replaced by the generic text.
     */
    private static String checkFail(Throwable ex) {
        if (ex == null) return "Request error";
        if (ex instanceof CallBackException) {
            return ex.getMessage();
        } else {
            ex.printStackTrace();
            return "Request error";
        }
    }
}
