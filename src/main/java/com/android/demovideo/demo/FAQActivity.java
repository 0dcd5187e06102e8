/*
 * Lists question and answer pairs fetched from the server. onCreate registers under key 4000 and
 * sends one type 11 request with no parameters. A successful reply replaces the faqList array,
 * which the inner adapter reads directly, then refreshes the list and scrolls to the top. Failures
 * and non-zero codes leave the current list unchanged.
 */
package com.android.demovideo.demo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.android.demovideo.DemoVideoHelper;
import com.android.demovideo.R;
import com.android.demovideo.demo.widget.CustomTextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// 帮助界面
public class FAQActivity extends BaseActivity {

    private final static String TAG = "FAQActivity";

    /**
     * Presenter callback key for this screen, separate from the detail screen's 3000.
     */
    private static int requestCode = 4000;

    private ListView listView;
    private FaqAdapter adapter;
    private JSONArray faqList;

    // 接收到网络请求回调的回调
    @Override
    public void onWait(int type) {
        super.onWait(type);
        DemoVideoHelper.logInfo(TAG,"===onWaiting===");
        showLoading();
    }

    // 接收到网络请求失败的回调
    @Override
    public void onFailure(int type, int error) {
        super.onFailure(type, error);
        DemoVideoHelper.logInfo(TAG,"===onError===" + error);
        // Loading is hidden only when nothing else for this key is pending. No toast is shown on
        // failure.
        if (presenter.isIdle(requestCode)) {
            hideLoading();
        }
    }

    // 接收到网络请求成功的回调
    @Override
    public void onSuccess(int type, JSONObject jsonObject) {
        super.onSuccess(type, jsonObject);
        DemoVideoHelper.logInfo(TAG,"===onCallback=== postType = " + type + ", jsonObject = " + jsonObject.toString());

        if (presenter.isIdle(requestCode)) {
            hideLoading();
        }

        int code = JsonUtil.getInt(jsonObject, "code", -1);
        // A missing code counts as -1 and is treated as an error, so the list stays as it was.
        if (code != 0) {
            // 其余情况，显示服务器繁忙，请稍后再试。
            showToast(getString(R.string.toast_error_request_error));
            return;
        }

        if (type == 11) {
            // 更新界面
            faqList = JsonUtil.getJSONArray(jsonObject, "data");
            adapter.notifyDataSetChanged();
            listView.setSelection(0);
        }
    }

    // 生命周期的回调方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DemoVideoHelper.logInfo(TAG,"===onCreate===");
        setContentView(R.layout.activity_faq);
        // 顶部视图
        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 中间视图
        listView = (ListView) findViewById(R.id.list_faq);
        adapter = new FaqAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        // 设置callBack
        presenter.registerCallback(requestCode, FAQActivity.this);

        // 发送网络请求
        presenter.request(requestCode, 11, new HashMap<String, String>());
    }

    // 生命周期的回调方法
    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.unregisterCallback(requestCode);
    }

    // 生命周期的回调方法
    @Override
    protected void onStop() {
        super.onStop();
    }

    private class FaqAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FaqAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Shows zero rows until the first successful reply sets faqList.
            return faqList == null ? 0 : faqList.length();
        }

        @Override
        public Object getItem(int position) {
            return JsonUtil.getJSONObjectAt(faqList, position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, and each one returns 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in the view's tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_faq, parent, false);

                holder = new ViewHolder();
                holder.questionView = (CustomTextView) convertView.findViewById(R.id.text_question);
                holder.answerView = (CustomTextView) convertView.findViewById(R.id.text_answer);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Positions outside the array return null instead of a row view.
            if ((position >= 0) && (position < faqList.length())) {
                holder.questionView.setTextString(JsonUtil.getString(JsonUtil.getJSONObjectAt(faqList, position), "question"));
                holder.answerView.setTextString(JsonUtil.getString(JsonUtil.getJSONObjectAt(faqList, position), "answer"));
                return convertView;

            } else {
                return null;
            }
        }

        private final class ViewHolder {
            CustomTextView questionView;
            CustomTextView answerView;
        }
    }
}
