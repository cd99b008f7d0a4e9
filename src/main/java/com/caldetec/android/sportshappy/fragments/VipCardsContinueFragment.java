/*
 * Loads the user's VIP cards and card purchase records in one request and shows them in two
 * scroll-fitting lists. When the request fails or the server rejects it, a retry layout replaces
 * the lists. initData binds the views, builds both adapters with the retry and item-click
 * handlers, then starts the first load. Each accepted load replaces both backing lists together
 * and notifies both adapters, while a loading dialog covers the request from onStart to onFinish.
 * Each card's background drawable is picked from characters in its type text, and tapping a card
 * opens its URL when it has one.
 */
package com.caldetec.android.sportshappy.fragments;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldetec.android.sportshappy.BaseActivity;
import com.caldetec.android.sportshappy.R;
import com.caldetec.android.sportshappy.entry.VIPCardsInfo;
import com.caldetec.android.sportshappy.ui.ScrollFitListView;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ViewHolder;
import com.caldetec.android.sportshappy.utils.ViewHolderUtils;

import java.util.ArrayList;
import java.util.List;

import common.ResourceUtils;
import common.WebUtils;

public class VipCardsContinueFragment extends LazyLoadFragment {
    private static final String TAG = "VipCardsContinueFragment";

    private View rootView;
    private ScrollFitListView cardsListView;
    private BaseAdapter cardsAdapter;
    private ScrollFitListView buyRecordsListView;
    private BaseAdapter buyRecordsAdapter;
    /**
     * Only one of these is shown at a time: loadCards shows contentLayout at the start of each
     * request, and showError swaps in retryLayout.
     */
    private View contentLayout, retryLayout;
    /**
     * Backing lists for the two adapters. They are refilled only after an accepted response, so a
     * failure keeps the previous data in the hidden content layout.
     */
    private List<VIPCardsInfo.DataBean.CarddataBean> cards = new ArrayList<>();
    private List<VIPCardsInfo.DataBean.BuyCategoryBean> buyRecords = new ArrayList<>();

    @Override
    public void initData() {
        // bindViews must come first because setupAdapters and loadCards both dereference the
        // fields it assigns.
        bindViews();
        setupAdapters();
        loadCards();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.vip_cards_continue_tab, container, false);
        return rootView;
    }

    private void bindViews() {
        buyRecordsListView = rootView.findViewById(R.id.vip_cards_buyRecordsList);
        cardsListView = rootView.findViewById(R.id.vip_cards_cardsList);
        contentLayout = rootView.findViewById(R.id.vip_cards_contentLayout);
        retryLayout = rootView.findViewById(R.id.vip_cards_retryLayout);
    }

    private void setupAdapters() {
        // The retry button reruns the same load, which also hides the retry layout again.
        rootView.findViewById(R.id.failed_layout_retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCards();
            }
        });
        cardsAdapter = new BaseAdapter() {

            // Built once, when the adapter object is created inside setupAdapters, from the
            // fragment's context at that moment.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            @Override
            public int getCount() {
                return cards.size();
            }

            @Override
            public Object getItem(int i) {
                return cards.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    // Inflating against parent with attachToRoot false applies the row layout's
                    // params and leaves attaching the row to the list.
                    view = inflater.inflate(R.layout.vip_card, parent, false);
                }
                ViewHolder holder = ViewHolderUtils.getHolder(view);
                TextView nameView = (TextView) holder.findView(view, R.id.vip_card_categoryView);
                TextView typeView = (TextView) holder.findView(view, R.id.vip_card_typeView);
                TextView usedView = (TextView) holder.findView(view, R.id.vip_card_usedView);
                TextView leftView = (TextView) holder.findView(view, R.id.vip_card_leftView);
                View bgView = holder.findView(view, R.id.vip_card_bg);

                final VIPCardsInfo.DataBean.CarddataBean card = cards.get(position);
                nameView.setText(card.getName());
                typeView.setText(card.getType());
                // %d requires getUse to return an integer type; any other type makes String.format
                // throw.
                usedView.setText(String.format("已用：%d课时", card.getUse()));
                // %s accepts any value, so the remaining amount is shown as whatever getSurplus
                // returns, converted to a string.
                leftView.setText(String.format("剩余：%s", card.getSurplus()));

                // 设置卡的样式
                int res = R.drawable.icon_card_ck;
                // The checks run in order and the first character found wins. A type containing
                // both 期 and 次 gets icon_card_qxk, and a type that matches none keeps the default
                // icon_card_ck.
                if (card.getType().contains("期")) {
                    res = ResourceUtils.getDrawableId(getContext(), "icon_card_qxk");
                } else if (card.getType().contains("次")) {
                    res = ResourceUtils.getDrawableId(getContext(), "icon_card_ck");
                } else if (card.getType().contains("通")) {
                    res = ResourceUtils.getDrawableId(getContext(), "icon_card_tk");
                } else if (card.getType().contains("储")) {
                    res = ResourceUtils.getDrawableId(getContext(), "icon_card_czk");
                } else if (card.getType().contains("综合")) {
                    res = ResourceUtils.getDrawableId(getContext(), "icon_card_zhk");
                }
                // Set on every call because a recycled row would otherwise keep the previous
                // card's background.
                bgView.setBackgroundResource(res);
                return view;
            }
        };
        cardsListView.setAdapter(cardsAdapter);
        cardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = cards.get(position).getUrl();
                // Rows whose URL is null or empty do nothing when tapped.
                if(url != null && !url.equals("")){
                    WebUtils.open(getActivity(),url);
                }
            }
        });

        buyRecordsAdapter = new BaseAdapter() {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            @Override
            public int getCount() {
                return buyRecords.size();
            }

            @Override
            public Object getItem(int i) {
                return buyRecords.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.item_buy_record, parent, false);
                }
                ViewHolder holder = ViewHolderUtils.getHolder(view);
                TextView nameView = (TextView) holder.findView(view, R.id.item_buy_record_nameView);
                TextView typeView = (TextView) holder.findView(view, R.id.item_buy_record_typeView);
                TextView timeView = (TextView) holder.findView(view, R.id.item_buy_record_timeView);
                TextView moneyView = (TextView) holder.findView(view, R.id.item_buy_record_moneyView);

                final VIPCardsInfo.DataBean.BuyCategoryBean record = buyRecords.get(position);
                nameView.setText(record.getName());
                // Joins the record type and the card type with a full-width colon, so type A and
                // card type B read "A：B".
                typeView.setText(record.getType() + "：" + record.getCardtype());
                timeView.setText(record.getTime());
                moneyView.setText(record.getMoney());
                return view;
            }
        };

        buyRecordsListView.setAdapter(buyRecordsAdapter);

    }

    private void loadCards() {
        // Switching back to the content layout first clears any retry layout left from an earlier
        // failure before the new request runs.
        contentLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
        ApiClient.request(getContext(), 1, "https://www.clubapp.example/clientapi/postPurchaseCardType.php",
                TAG, VIPCardsInfo.class,
                new String[]{"uid"},
                new String[]{SessionUtils.getUid(getContext())},
                new ApiClient.JsonCallback<VIPCardsInfo>() {
                    // Assigned in onStart and dismissed in onFinish, so this callback relies on
                    // onStart being called before onFinish.
                    Dialog dialog;

                    @Override
                    public void onStart() {
                        // The cast requires the hosting activity to be a BaseActivity; any other
                        // host throws ClassCastException.
                        dialog = ((BaseActivity) getActivity()).showLoadingDialog(TAG, true, true);
                    }

                    @Override
                    public void onSuccess(VIPCardsInfo vipCardsInfo) {
                        // isOK false means the server answered but rejected the request. Its
                        // message text is shown, then the retry layout replaces the content, just
                        // as for a network failure.
                        if (vipCardsInfo.isOK()) {
                            // Both lists are cleared and refilled together, so the cards and
                            // purchase records on screen always come from the same response.
                            cards.clear();
                            buyRecords.clear();
                            cards.addAll(vipCardsInfo.getData().getCarddata());
                            buyRecords.addAll(vipCardsInfo.getData().getBuy_category());
                            cardsAdapter.notifyDataSetChanged();
                            buyRecordsAdapter.notifyDataSetChanged();
                        } else {
                            ((BaseActivity) getActivity()).showMessage(vipCardsInfo.getMsg().getText());
                            showError();
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        showError();
                    }

                    private void showError() {
                        contentLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFinish() {
                        // Closes the dialog after success and failure alike.
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }
}
