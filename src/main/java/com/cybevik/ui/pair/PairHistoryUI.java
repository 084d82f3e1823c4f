/*
 * Activity that lists past pairs. Each resume creates a new adapter, adds the footer tip, starts
 * loadHistory and attaches the adapter to the list. loadHistory fetches the history, parses it
 * into PairHolder items for that adapter and switches the loading, empty and footer views, while
 * onFinish hides the loading view and shows the footer once the request completes.
 */
package com.cybevik.ui.pair;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cybevik.R;
import com.cybevik.api.ApiCallback;
import com.cybevik.api.ApiClient;
import com.cybevik.api.model.ApiResponse;
import com.cybevik.model.BaseModel;
import com.cybevik.model.PairHolder;
import com.cybevik.ui.CommonUI;
import com.cybevik.ui.setting.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class PairHistoryUI extends CommonUI {

    private PairHistoryAdapter adapter;
    private ListView historyList;
    private LinearLayout loadingView;
    private LinearLayout noHistoryView;
    private View footerTip;
    public CustomProgressDialog progressDialog;

    private void loadHistory() {
        ApiClient ac = ApiClient.getInstance();
        // The adapter is captured now so the callback fills the adapter that was current when
        // loading began, even if the field has since been replaced.
        final PairHistoryAdapter target = adapter;
        loadingView.setVisibility(View.VISIBLE);
        if (loadingView != null) {
            footerTip.setVisibility(View.GONE);
        }
        ac.getPmHistory(new ApiCallback() {

            @Override
            public void onSuccess(ApiResponse data) {
                // The history field is a JSON array string parsed with the shared Gson instance
                // into PairHolder items.
                String json = data.getString("history");
                PairHolder[] holder = BaseModel.gson().fromJson(json, PairHolder[].class);
                if (holder != null && holder.length > 0) {
                    target.addItems(holder);
                    loadingView.setVisibility(View.GONE);
                    showFooterTip();
                    if (noHistoryView != null) {
                        noHistoryView.setVisibility(View.GONE);
                    }
                } else if (holder == null || holder.length == 0) {
                    noHistoryView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                Toast.makeText(PairHistoryUI.this,
                        getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkError() {
                Toast.makeText(PairHistoryUI.this,
                        getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {

                // Runs once the request completes, hiding the loading view and showing the footer
                // whatever the outcome.
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                    if (footerTip == null) {
                        footerTip.setVisibility(View.VISIBLE);
                    } else {
                        footerTip.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError2(ApiResponse data) {
                Toast.makeText(PairHistoryUI.this, data.getErrorDescription(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The first call inflates the footer and adds it to the list; later calls only show it again.
     */
    private void showFooterTip() {
        if (footerTip == null) {
            footerTip = getLayoutInflater().inflate(R.layout.view_history_tip, null);
            historyList.addFooterView(footerTip);
        } else {
            footerTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pair_history_ui);
        setTitle(R.string.find_pair_history);
        historyList = (ListView) findViewById(R.id.pair_history_list);
        loadingView = (LinearLayout) findViewById(R.id.loading_view);
        noHistoryView = (LinearLayout) findViewById(R.id.no_history);
        adapter = new PairHistoryAdapter(this);
        // The progress dialog is created with its message here but not shown in this class.
        progressDialog = new CustomProgressDialog(this);
        String text = getString(R.string.un_typeing);
        progressDialog.setMessage(text);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter is dropped on pause and a new one is set on resume; a load finishing in
        // between fills the adapter it started with.
        adapter = null;
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        // Footer first, then loading, then setAdapter; on older platform versions ListView accepts
        // footers only before an adapter is set.
        super.onResume();
        adapter = new PairHistoryAdapter(this);
        showFooterTip();
        loadHistory();
        historyList.setAdapter(adapter);
        MobclickAgent.onResume(this);
    }
}
